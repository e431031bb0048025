/*
 * Gson-based mapper for preventive tasks from the "prevTask" sync file, keyed by equipment,
 * service, sequence and task. The maintenance input and checklist keys extend this with code.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.PrevTask
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class PrevTaskMap : ProtheusGsonEntityMapper<PrevTask>(PrevTask::class.java) {

    override fun compositePK(): List<String> = listOf("equipment", "service", "sequence", "task")

    override val matchesFile: String
        get() = "prevTask"

    override val prettyDescription: String
        get() = "tarefas preventivas"

}
