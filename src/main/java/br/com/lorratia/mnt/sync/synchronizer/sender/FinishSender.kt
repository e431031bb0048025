/*
 * Collects everything needed to close a service order into one JSON body for the finish route.
 * Callers chain setters for the plan and order, the real start and end dates, the stop window,
 * counter readings, observation, fault, and an encoded copy of the in-memory order. Date setters
 * accept either preformatted strings or DateTimeHolder values, which Transformer converts. json()
 * reads all of this state at call time and also stamps the current clock time. The response text
 * is returned unchanged.
 */
package br.com.lorratia.mnt.sync.synchronizer.sender

import android.content.Context

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.ServiceOrderInMemoryJSONEncoder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.OrderCounter
import br.com.lorratia.mnt.sync.synchronizer.sender.base.Sender

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds Finish structure to be sent to Protheus
 */
class FinishSender constructor(context: Context) : Sender<String>(context) {

    companion object {
        fun withContext(context: Context): FinishSender {
            return FinishSender(context)
        }
    }

    private var plan: String? = null
    private var order: String? = null

    /**
     * All four hold strings that are already formatted, either given directly or converted by
     * Transformer.toProtheusDateTimeHolder.
     */
    private var realStartDate: String? = null
    private var realEndDate: String? = null
    private var realInitialStopDate: String? = null
    private var realFinalStopDate: String? = null

    /**
     * Counters only accumulate. Calling withCounters or withCounterHolders twice on the same
     * sender sends both sets.
     */
    private val counters = ArrayList<OrderCounterHolder>()

    private var observation: String? = null
    private var fault: String? = null
    /**
     * Holds the encoded order document and is sent under the json key. It is separate from the
     * local json array built inside json().
     */
    private var json: String? = null

    fun inOrder(plan: String, order: String): FinishSender {
        this.plan = plan
        this.order = order
        return this
    }

    fun withDate(start: String, end: String): FinishSender {
        this.realStartDate = start
        this.realEndDate = end
        return this
    }

    fun withStopDate(initialStop: String, finalStop: String): FinishSender {
        this.realInitialStopDate = initialStop
        this.realFinalStopDate = finalStop
        return this
    }

    fun withDate(start: DateTimeHolder, end: DateTimeHolder): FinishSender {
        this.realStartDate = Transformer.toProtheusDateTimeHolder(start)
        this.realEndDate = Transformer.toProtheusDateTimeHolder(end)
        return this
    }

    /**
     * A null argument keeps the previous value, so one stop bound can be set without clearing the
     * other.
     */
    fun withStopDate(initialStop: DateTimeHolder?, finalStop: DateTimeHolder?): FinishSender {
        if (initialStop != null)
            this.realInitialStopDate = Transformer.toProtheusDateTimeHolder(initialStop)
        if (finalStop != null)
            this.realFinalStopDate = Transformer.toProtheusDateTimeHolder(finalStop)
        return this
    }

    /**
     * Both public counter setters pass through here, so model counters and holders end up in the
     * same list.
     */
    private fun addCounter(value: Int, date: String, time: String): FinishSender {
        counters.add(OrderCounterHolder(value, date, time))
        return this
    }

    fun withCounters(modelCounter: List<OrderCounter>): FinishSender {
        for (counter in modelCounter) {
            this.addCounter(counter.value, counter.date, counter.time)
        }
        return this
    }

    fun withCounterHolders(modelCounter: List<OrderCounterHolder>): FinishSender {
        for ((value, date, time) in modelCounter) {
            this.addCounter(value, date, time)
        }
        return this
    }

    fun withObservation(observation: String?): FinishSender {
        this.observation = observation
        return this
    }

    fun withFault(fault: String?): FinishSender {
        // Null becomes an empty string, so fault is always sent after withFault runs. observation,
        // by contrast, is dropped when it is null.
        this.fault = if (fault == null) "" else fault
        return this
    }

    fun withJSON(orderVO: ServiceOrderInMemoryVO): FinishSender {
        // Answers are added to the VO before it is encoded, so the encoded text reflects whatever
        // addAnswers does to it.
        Transformer.addAnswers(orderVO)
        this.json = ServiceOrderInMemoryJSONEncoder.encode(orderVO)
        return this
    }

    override fun json(): String {

        // The time is read when json() runs, not when the setters ran, so it marks when the body
        // was built.
        val calendar = Calendar.getInstance()

        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minutes = calendar[Calendar.MINUTE]

        // Pads single digits with a zero: 9 hours and 5 minutes become 09 and 05, which gives
        // hourCounter the value 09:05.
        var timeHoursString = if (hour < 10) "0" else ""
        timeHoursString += hour
        var timeMinutesString = if (minutes < 10) "0" else ""
        timeMinutesString += minutes

        try {

            val json = JSONArray()

            // The second component, which addCounter received as the date, is sent under the
            // datetime key.
            for ((value, datetime, time) in counters) {
                json.put(JSONObject()
                        .put("datetime", datetime)
                        .put("value", value)
                        .put("time", time))
            }

            // Fields that were never set are null, and org.json drops them from the object instead
            // of writing null.
            return JSONObject()
                    .put("order", order)
                    .put("plan", plan)
                    .put("startDate", realStartDate)
                    .put("endDate", realEndDate)
                    .put("downTime", realInitialStopDate)
                    .put("upTime", realFinalStopDate)
                    .put("counter", json)

                    .put("observation", observation)
                    .put("fault", fault)
                    .put("json", this.json)

                    .put("hourCounter",
                            String.format("%s:%s", timeHoursString, timeMinutesString))
                    .toString()
        } catch (e: JSONException) {
            // Failures return an empty object without logging or reporting.
            return "{}"
        }

    }

    override fun buildRequestUrl(wsAddress: String): String {
        return wsAddress + "/finish"
    }

    override fun convertResponse(response: String): String {
        return response
    }

}
