/*
 * Maps JSON records onto Task through the base mapper and adds only the blocked flag, which is
 * false when the key is missing.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class TaskMap : ProtheusEntityMapper<Task>(Task::class.java){
    override val matchesFile = "task"
    override val prettyDescription = "tarefas"
    override fun afterCreate(json: JSONObject, instance: Task) {
        instance.blocked = json.optBoolean("blocked",false)
    }


}
