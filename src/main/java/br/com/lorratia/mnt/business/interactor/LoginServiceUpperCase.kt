/*
 * Uppercases with Locale.ROOT, so results don't depend on the device locale.
 */
package br.com.lorratia.mnt.business.interactor

import java.util.Locale

internal val upperCase = { it: String -> it.uppercase(Locale.ROOT) }
