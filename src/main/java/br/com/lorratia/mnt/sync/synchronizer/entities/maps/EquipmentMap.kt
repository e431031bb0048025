/*
 * Builds Equipment objects from the "equipment" sync file. afterCreate first turns the nested
 * "counter" array into Counter objects, then copies the location, work center, cost center,
 * family, flags and counter setting from the JSON. No composite key is declared here.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Counter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class EquipmentMap : ProtheusEntityMapper<Equipment>(Equipment::class.java) {

    override val matchesFile: String
        get() = "equipment"

    override val prettyDescription: String
        get() = "equipamentos"

    override fun afterCreate(json: JSONObject, instance: Equipment) {
        // optJSONArray returns null when the key is absent or is not an array, and then the
        // counter list stays empty.
        val jsonCounters = json.optJSONArray("counter")
        val counters = ArrayList<Counter>()
        if (jsonCounters != null) {
            for (i in 0 until jsonCounters.length()) {
                counters.add(Counter.fromJson(jsonCounters.optJSONObject(i)))
            }
        }

        instance.localization = json.optString("localization")
        instance.setCounters(counters)
        instance.workCenterName = json.optString("workCenterName")
        instance.costCenter = json.optString("costCenterCode")
        instance.costCenterName = json.optString("costCenterName", "")
        instance.workCenterCode = json.optString("workCenterCode")
        instance.barCode = json.optString("barCode")
        // Unlike the other strings, a missing familyCode stays null instead of becoming an empty
        // string.
        instance.familyCode = json.optString("familyCode", null)
        instance.blocked = json.optBoolean("blocked", false)
        instance.hasImage = json.optBoolean("hasImage")
        // optString turns a JSON boolean into its text, and parseBoolean accepts "true" in any
        // case. A missing key passes null, which parses to false.
        instance.location = java.lang.Boolean.parseBoolean(json.optString("location", null))
        // optInt gives 0 when the key is absent.
        instance.finishOrderCounters = json.optInt("finishOrderCounters")
    }

}
