/*
 * Maps JSON records onto Stage and, after the base mapper creates the instance, sets option and
 * blocked.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.sync.model.Stage
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class StageMap : ProtheusEntityMapper<Stage>(Stage::class.java){
    override val matchesFile = "checklist"
    override val prettyDescription = "checklists"
    override fun afterCreate(json: JSONObject, instance: Stage) {
        // The option value is read as a string; a missing key falls back to "0" before
        // Util.parseSafeInt converts it.
        instance.option = Util.parseSafeInt(json.optString("option","0"))
        instance.blocked = json.optBoolean("blocked",false)
    }
}
