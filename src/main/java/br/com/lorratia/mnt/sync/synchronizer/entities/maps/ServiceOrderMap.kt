/*
 * Maps JSON records onto ServiceOrder, declaring code plus plan as the composite key. afterCreate
 * copies the scalar fields, several of them from differently named keys such as "startDateTime"
 * and "description". It then turns the "counter" array into OrderCounter objects and passes the
 * list to setCounters.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.OrderCounter
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.setCounters
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ServiceOrderMap : ProtheusEntityMapper<ServiceOrder>(ServiceOrder::class.java){
    override fun compositePK() =  listOf("code","plan")
    override val matchesFile = "serviceOrder"
    override val prettyDescription = "ordens de serviço"
    override fun afterCreate(json: JSONObject, instance: ServiceOrder) {
        instance.code = json.optString("code")
        instance.plan = json.optString("plan")
        instance.equipment = json.optString("equipment")
        instance.service = json.optString("service")
        instance.expectedInitialDate = json.optString("startDateTime")
        instance.expectedFinalDate = json.optString("endDateTime")
        instance.sequence = json.optString("sequence")
        instance.type = json.optString("type")
        instance.observation = json.optString("description")
        instance.isOwner = json.optBoolean("owner")
        // These five fields pass null as the fallback, so a missing key leaves them null rather
        // than the empty string that the fields above receive.
        instance.costCenter = json.optString("costCenterCode", null)
        instance.estimatedStopInitialDate = json.optString("plannedDownTime", null)
        instance.estimatedStopFinalDate = json.optString("plannedUpTime", null)
        instance.realStopInitialDate = json.optString("downTime", null)
        instance.realStopFinalDate = json.optString("upTime", null)
        instance.location = json.optBoolean("location")

        // Without a "counter" array, setCounters gets an empty list; for an array of 3 entries,
        // indices 0 to 2 are each read with optJSONObject and converted by OrderCounter.fromJson.
        instance.setCounters(
                json.optJSONArray("counter")
                        ?.let{ array ->
                            (0 until array.length()).map{ i ->
                                val counterJson = array.optJSONObject(i)
                                OrderCounter.fromJson(counterJson)
                            }
                        }
                ?: emptyList()
        )
    }


}
