/*
 * Builds order inputs from the "inputso" sync file and deletes them by order. afterCreate copies
 * the key fields twice, into the key* fields and the plain ones, and derives isDone from the
 * sequence. It parses nested occurrences with the shared Gson instance of ProtheusGsonEntityMapper
 * and marks every input as sync-locked. handleDelete, from DeleteHandler, takes the deleted keys
 * and calls InputRepository once per distinct order and plan.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.repositories.input.InputRepository
import br.com.lorratia.mnt.services.extensions.libs.mapObject
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Occurrence
import br.com.lorratia.mnt.sync.synchronizer.entities.DeleteHandler
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper
import io.realm.Realm
import org.json.JSONObject

class InputMap : ProtheusEntityMapper<Input>(Input::class.java), DeleteHandler {

    override fun compositePK(): List<String> = listOf("order", "plan", "task", "type", "code")

    override val matchesFile: String
        get() = "inputso"

    override val prettyDescription: String
        get() = "insumos de ordens"

    override fun afterCreate(json: JSONObject, instance: Input) {
        val sequenceValue = json.optProtheusString("sequence")
        // A missing task becomes "0", and the same value goes into both keyTask and task. In the
        // same way, code goes into both keyCode and code.
        val taskValue = json.optString("task", "0")
        val codeValue = json.optString("code")
        instance.keyTask = taskValue
        instance.keyCode = codeValue
        instance.task = taskValue
        instance.code = codeValue
        instance.order = json.optString("order")
        instance.plan = json.optString("plan")
        instance.type = json.optString("type")
        instance.taskSequence = json.optProtheusString("taskSequence")
        instance.sequence = sequenceValue
        // An input counts as done unless its sequence is exactly "0". "0" gives false and "3"
        // gives true, and so does a null or empty sequence.
        instance.isDone = sequenceValue != "0"
        instance.amount = json.optProtheusDouble("amount")
        instance.resourceAmount = json.optProtheusInt("resourceAmount")
        instance.unity = json.optString("unity")
        instance.note = json.optString("note")
        instance.destiny = json.optString("destiny")
        instance.startDate = json.optString("startDateTime")
        instance.endDate = json.optString("endDateTime")
        instance.warehouse = json.optString("warehouse")
        instance.warehouseRequest = json.optString("warehouseRequest")
        instance.warehouseItem = json.optString("warehouseItem")
        instance.quotation = json.optDouble("quotation", 0.0)
        instance.lot = json.optString("lot")
        instance.sublot = json.optString("sublot")
        instance.location = json.optProtheusString("location")
        instance.saNum = json.optString("saNum")
        instance.saItem = json.optString("saItem")
        instance.scNum = json.optString("scNum")
        instance.scItem = json.optString("scItem")
        instance.useCalendar = json.optBoolean("useCalendar")
        instance.store = json.optString("store")
        val jsonOccurrences = json.optJSONArray("occurrences")
        // A missing occurrences array gives an empty list. addAll appends to whatever the instance
        // already holds.
        val occurrences: List<Occurrence> = jsonOccurrences?.mapObject { occurrenceFromJson(it) }
            ?: emptyList()
        instance.occurrences.addAll(occurrences)
        // The !! makes this line throw a NullPointerException if optProtheusFloat returns null.
        instance.percent = json.optProtheusFloat("percent")!!
        instance.serialNumber = json.optProtheusString("serialnumber")
        instance.isSyncLocked = true
    }

    /**
     * Parses one occurrence with Gson, then copies cause and solution into keyCause and
     * keySolution.
     */
    private fun occurrenceFromJson(occurrenceJSON: JSONObject): Occurrence {
        val occurrence = ProtheusGsonEntityMapper.gson.fromJson(occurrenceJSON.toString(), Occurrence::class.java)
        occurrence.keyCause = occurrence.cause
        occurrence.keySolution = occurrence.solution
        return occurrence
    }

    // Keys look like "order+plan+...": delete the non-locked inputs once per order and plan.
    override fun handleDelete(realm: Realm, list: List<String>) {
        // Example: the keys "001+P1+0+M+X" and "001+P1+1+P+Y" both split to "001+P1", so
        // distinctBy keeps one of them and the loop makes a single repository call. Each key needs
        // at least one "+", because it[1] is read.
        val orderPlans = list.map { it.split(Regex("\\+")) }.distinctBy { "${it[0]}+${it[1]}" }
        for ((order, plan) in orderPlans) {
            InputRepository.deleteNonSyncLockedByOrder(realm, order, plan)
        }
    }

}
