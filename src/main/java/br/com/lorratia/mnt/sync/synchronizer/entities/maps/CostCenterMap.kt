/*
 * Gson-based mapper for cost centers read from the "costCenter" sync file. It overrides only the
 * file key and the description text and has no afterCreate step of its own.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class CostCenterMap : ProtheusGsonEntityMapper<CostCenter>(CostCenter::class.java) {

    override val matchesFile: String
        get() = "costCenter"

    override val prettyDescription: String
        get() = "centro de custo"

}
