/*
 * Stores a counter value in Realm with its date and time. An instance is built from a holder or
 * from a JSON object.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import io.realm.RealmObject
import org.json.JSONObject

open class OrderCounter: RealmObject {

    var value: Int = 0

    var date: String = ""

    var time: String = ""

    /**
     * This two-argument form leaves time as an empty string.
     */
    constructor(value: Int, date: String) {
        this.value = value
        this.date = date
    }

    constructor(value: Int, date: String, time: String) {
        this.value = value
        this.date = date
        this.time = time
    }

    constructor()

    companion object {

        fun fromHolder(holder: OrderCounterHolder): OrderCounter {
            return OrderCounter(holder.value, holder.date, holder.time)
        }

        fun fromJson(counterJson: JSONObject): OrderCounter {
            // optInt and optString fall back to 0 and an empty string for absent keys, so partial
            // JSON still yields a counter. The date field is read from the "datetime" key.
            val value = counterJson.optInt("value")
            val date = counterJson.optString("datetime")
            val time = counterJson.optString("time")
            return OrderCounter(value, date, time)
        }

    }
}
