/*
 * Predicate true when a PortalPermission key is exactly location_ss.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.sync.model.PortalPermission

internal val locationSsKey = { it: PortalPermission -> it.key == "location_ss" }
