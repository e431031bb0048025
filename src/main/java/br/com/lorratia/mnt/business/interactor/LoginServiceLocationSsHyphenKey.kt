/*
 * Predicate true when a PortalPermission key is exactly location-ss.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.sync.model.PortalPermission

internal val locationSsHyphenKey = { it: PortalPermission -> it.key == "location-ss" }
