/*
 * Maps records from the "answer" sync file into Answer objects keyed by order, plan, checklist and
 * code. afterCreate copies every field from the JSON, and optString turns a missing key into an
 * empty string.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Answer
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class AnswerMap : ProtheusEntityMapper<Answer>(Answer::class.java) {

    override fun compositePK(): List<String> = listOf("order", "plan", "checklist", "code")

    override val matchesFile: String
        get() = "answer"

    override val prettyDescription: String
        get() = "respostas de checklist"

    override fun afterCreate(json: JSONObject, instance: Answer) {
        instance.order = json.optString("order")
        instance.plan = json.optString("plan")
        // task, serviceOrder and serviceRequest are filled in but are not part of the composite
        // key.
        instance.task = json.optString("task")
        instance.checklist = json.optString("checklist")
        instance.code = json.optString("code")
        instance.value = json.optString("value")
        instance.serviceOrder = json.optString("serviceOrder")
        instance.serviceRequest = json.optString("serviceRequest")
        // Every answer built from a sync record is flagged as not local.
        instance.setIsLocal(false)
    }

}
