/*
 * Gson-based mapper for maintenance sequences from the "maintenance" sync file. Each record is
 * identified by equipment, service and sequence, the same leading fields that key maintenance
 * inputs and checklists.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Maintenance
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class MaintenanceMap : ProtheusGsonEntityMapper<Maintenance>(Maintenance::class.java) {

    override fun compositePK(): List<String> = listOf("equipment", "service", "sequence")

    override val matchesFile: String
        get() = "maintenance"

    override val prettyDescription: String
        get() = "sequências da manutenção"

}
