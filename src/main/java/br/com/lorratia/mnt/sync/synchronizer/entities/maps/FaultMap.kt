/*
 * Maps "fault" sync records to Fault objects. afterCreate sets only the blocked flag, which
 * defaults to unblocked when the key is missing, and the class declares no composite key.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class FaultMap : ProtheusEntityMapper<Fault>(Fault::class.java) {

    override val matchesFile: String
        get() = "fault"

    override val prettyDescription: String
        get() = "irregularidades"

    override fun afterCreate(json: JSONObject, instance: Fault) {
        instance.blocked = json.optBoolean("blocked", false)
    }

}
