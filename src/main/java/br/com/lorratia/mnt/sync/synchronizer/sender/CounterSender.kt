/*
 * Builds the JSON body listing one equipment's counter readings and sends it to the counter route.
 * withEquipment must be called before json runs. Each reading becomes an object with its value and
 * datetime, and all of them sit in a counter array next to the equipment code. The response text
 * is returned unchanged.
 */
package br.com.lorratia.mnt.sync.synchronizer.sender

import android.content.Context

import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.sync.synchronizer.sender.base.Sender

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds Counter structure to be sent
 */
class CounterSender constructor(context: Context) : Sender<String>(context) {

    /**
     * Required: json dereferences it with !!, so a sender with no equipment throws a
     * NullPointerException, which the JSONException handler does not catch.
     */
    private var equipment: EquipmentHolder? = null

    fun withEquipment(equipment: EquipmentHolder): CounterSender {
        this.equipment = equipment
        return this
    }

    override fun json(): String {
        try {
            val counters = JSONArray()
            // Each counter is destructured by its first two components, value and datetime, and
            // the other fields are left out.
            for ((value, datetime) in equipment!!.counters) {
                counters.put(JSONObject()
                        .put("value", value)
                        .put("datetime", datetime))
            }
            // An equipment with no counters still yields a valid body with an empty counter array.
            return JSONObject()
                    .put("equipment", equipment!!.code)
                    .put("counter", counters)
                    .toString()
        } catch (e: JSONException) {
            // Unlike CancelSender, the failure is not reported and only an empty object is
            // returned.
            return "{}"
        }
    }

    override fun buildRequestUrl(wsAddress: String): String {
        return wsAddress + "/counter"
    }

    override fun convertResponse(response: String): String {
        return response
    }
}
