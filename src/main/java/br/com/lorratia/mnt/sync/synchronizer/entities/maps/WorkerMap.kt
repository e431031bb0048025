/*
 * Maps JSON records onto Worker through the base mapper, then sets the blocked flag, which is
 * false when the JSON has no blocked key.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.input.Worker
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class WorkerMap : ProtheusEntityMapper<Worker>(Worker::class.java){
    override val matchesFile = "worker"
    override val prettyDescription = "funcionários"
    override fun afterCreate(json: JSONObject, instance: Worker) {
        instance.blocked = json.optBoolean("blocked",false)
    }

}
