/*
 * Maps JSON records onto Service and, after the base mapper creates the instance, adds the type
 * and the blocked flag; a missing "blocked" key gives false.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ServiceMap : ProtheusEntityMapper<Service>(Service::class.java){
    override val matchesFile = "service"
    override val prettyDescription = "serviços"
    override fun afterCreate(json: JSONObject, instance: Service) {
        instance.type = json.optString("type")
        instance.blocked = json.optBoolean("blocked",false)
    }
}
