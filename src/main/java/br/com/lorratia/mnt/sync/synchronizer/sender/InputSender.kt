/*
 * Builds the JSON body for a single input entry of an order and sends it to the playStop route.
 * input(...) must be called before json runs. The order and plan go at the top level. The entry's
 * remaining fields form one object wrapped in a single-element array under the json key. The
 * response text is returned unchanged.
 */
package br.com.lorratia.mnt.sync.synchronizer.sender

import android.content.Context

import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.synchronizer.sender.base.Sender

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Builds the input structure to be sent
 */
class InputSender constructor(context: Context) : Sender<String>(context) {

    /**
     * Required: json dereferences it with !!, so serializing before input(...) is called throws a
     * NullPointerException, which the catch does not handle.
     */
    private var input: Input? = null

    fun input(input: Input): InputSender {
        this.input = input
        return this
    }

    override fun json(): String {
        try {
            val resume = JSONObject()
            // The local val shadows the property so the fields below can be read without repeating
            // the null check.
            val input = input!!

            resume.put("order", input.order)
            resume.put("plan", input.plan)
            val entry = JSONObject()
            entry.put("code", input.code)
            entry.put("task", input.task)
            entry.put("amount", input.amount)
            entry.put("startDate", input.startDate)
            entry.put("endDate", input.endDate)
            entry.put("isDone", input.isDone)
            entry.put("unity", input.unity)
            entry.put("type", input.type)
            entry.put("warehouseItem", input.warehouseItem)
            entry.put("warehouseRequest", input.warehouseRequest)
            entry.put("percent", input.percent)

            // The server receives an array even though it always holds exactly one entry.
            resume.put("json", JSONArray().put(entry))

            return resume.toString()

        } catch (e: JSONException) {
            // The error is logged through Timber, and an empty object is returned instead of the
            // body.
            Timber.e( e)
            return "{}"
        }

    }

    override fun buildRequestUrl(wsAddress: String): String {
        return wsAddress + "/playStop"
    }

    override fun convertResponse(response: String): String {
        return response
    }


}
