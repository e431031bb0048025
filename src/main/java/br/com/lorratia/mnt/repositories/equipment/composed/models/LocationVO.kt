/*
 * Immutable bundle returned by findLocationData: a Location with its cost center and work center,
 * either possibly null.
 */
package br.com.lorratia.mnt.repositories.equipment.composed.models

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter

data class LocationVO(val location: Location, val costCenter: CostCenter?, val workCenter: WorkCenter?)
