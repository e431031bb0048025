/*
 * Builds the JSON body and endpoint for cancelling a plan's order, with an optional reason, on top
 * of the shared Sender base. Callers create it with withContext, set the plan and order with
 * inOrder, and may add a reason with because. The base then uses json, buildRequestUrl and
 * convertResponse, and the server's reply is returned unchanged.
 */
package br.com.lorratia.mnt.sync.synchronizer.sender

import android.content.Context

import br.com.lorratia.mnt.sync.synchronizer.sender.base.Sender

import io.sentry.Sentry

import org.json.JSONException
import org.json.JSONObject

/**
 * Builds a Cancel structure to be sent
 */
class CancelSender constructor(context: Context) : Sender<String>(context) {

    /**
     * Factory that does the same as the constructor, so a call chain can start with
     * CancelSender.withContext(context).
     */
    companion object {
        fun withContext(context: Context): CancelSender {
            return CancelSender(context)
        }
    }

    /**
     * All three stay null until their setters run, so the order of the setter calls does not
     * matter.
     */
    private var plan: String? = null
    private var order: String? = null
    private var reason: String? = null

    fun inOrder(plan: String, order: String): CancelSender {
        this.plan = plan
        this.order = order
        return this
    }

    /**
     * A null reason is accepted and only clears any reason set earlier.
     */
    fun because(reason: String?): CancelSender {
        this.reason = reason
        return this
    }

    /**
     * With org.json, putting a null value drops the key, so a sender without a reason sends no
     * message field.
     */
    override fun json(): String {
        return try {
            JSONObject()
                    .put("order", order)
                    .put("plan", plan)
                    .put("message", reason)
                    .toString()
        } catch (e: JSONException) {
            // Serialization failures are reported to Sentry, and an empty object is sent instead
            // of failing the call.
            Sentry.captureException(e)
            "{}"
        }
    }

    /**
     * Appends the route to the base address, so a base of ws becomes ws/cancel.
     */
    override fun buildRequestUrl(wsAddress: String): String {
        return wsAddress + "/cancel"
    }

    override fun convertResponse(response: String): String {
        return response
    }

}
