/*
 * Maps JSON records onto ThirdPart, declaring the code and store pair as the composite key.
 * afterCreate then sets store and blocked, with blocked defaulting to false when absent.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.input.ThirdPart
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ThirdPartyMap : ProtheusEntityMapper<ThirdPart>(ThirdPart::class.java){
    override fun compositePK() =  listOf("code","store")
    override val matchesFile = "thirdpart"
    override val prettyDescription = "terceiros"
    override fun afterCreate(json: JSONObject, instance: ThirdPart) {
        instance.store = json.optString("store")
        instance.blocked = json.optBoolean("blocked",false)
    }
}
