/*
 * Gson-based mapper for maintenance checklists from the "checkmain" sync file, keyed by equipment,
 * service, sequence, task and code. It has no afterCreate of its own.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.MaintenanceChecklist
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class MaintenanceChecklistMap : ProtheusGsonEntityMapper<MaintenanceChecklist>(MaintenanceChecklist::class.java) {

    override val matchesFile: String
        get() = "checkmain"

    override val prettyDescription: String
        get() = "checklists de manutenção"

    override fun compositePK(): List<String> = listOf("equipment", "service", "sequence", "task", "code")

}
