/*
 * Turns an in-memory service order into a JSON string, returning null when building the JSON
 * raises a JSONException. encodeToJSON builds three arrays first: checklist steps with their
 * answers, one flat list of inputs, and counters. It then writes the order's header fields and
 * attaches those arrays. Every input gets the shared fields from applyInputFields, then the fields
 * for its own kind, and done inputs can carry an occurrence array. Inputs and occurrences whose
 * operation equals rejectedOperation are left out, so a feature flag changes which entries are
 * sent.
 */
package br.com.lorratia.mnt.business.util

import br.com.lorratia.mnt.business.model.holder.InputHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.model.holder.SpecialityHolder
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.extensions.libs.mapToJSONArray
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServiceOrderInMemoryJSONEncoder {

    /**
     * Returns null instead of throwing when encodeToJSON caught a JSONException; otherwise returns
     * the compact string form of the object.
     */
    fun encode(orderVO: ServiceOrderInMemoryVO) = encodeToJSON(orderVO)?.toString()

    /**
     * Only JSONException is caught here. If service is null, or if equipmentHolder and
     * locationHolder are both null, the !! operators throw NullPointerException, which reaches the
     * caller.
     */
    private fun encodeToJSON(memory: ServiceOrderInMemoryVO): JSONObject? {
        try {
            val json = JSONObject()

            val checklistJson = JSONArray()
            memory.checklist?.forEach { checklist ->

                val checklistObject = JSONObject()
                checklistObject.put("step", checklist.step.code)
                checklistObject.put("task", checklist.task.code)
                checklistObject.put("isDone", checklist.isDone)
                // In org.json, putting a null value removes the key, so a checklist entry with no
                // worker has no "worker" field at all.
                checklistObject.put("worker", checklist.worker?.code)

                checklist.answers?.let { answers ->
                    val answersJson = JSONArray()
                    // Each map entry becomes its own {code, value} object, so the answers go out
                    // as an array rather than one keyed object.
                    answers.keys.forEach { key ->
                        val answer = JSONObject()
                        answer.put("code", key)
                        answer.put("value", answers[key])
                        answersJson.put(answer)
                    }
                    checklistObject.put("answers", answersJson)
                }

                checklistJson.put(checklistObject)
            }

            // The five kinds are joined in a fixed order: products, labors, third parts,
            // specialities, tools. Each map contributes its values in the map's own iteration
            // order. inputsJson is null when memory.inputs is null, and the "inputs" key is then
            // omitted.
            val inputsJson = memory.inputs?.let { inputs ->
                (inputs.products.values
                        .map { input ->
                            JSONObject().apply {
                                // applyInputFields runs first, so any key the kind-specific helper
                                // writes again, such as "sequence", keeps the second value.
                                applyInputFields(this, input)
                                applyProductFields(this, input)
                            }
                        }
                        +
                        inputs.labors.values.map { input ->
                            JSONObject().apply {
                                applyInputFields(this, input)
                                applyLaborFields(this, input)
                            }
                        }
                        +
                        inputs.thirdParts.values.map { input ->
                            JSONObject().apply {
                                applyInputFields(this, input)
                                applyThirdPartFields(this, input)
                            }
                        }
                        +
                        inputs.specialities.values.map { input ->
                            JSONObject().apply {
                                applyInputFields(this, input)
                                applySpecialtyFields(this, input)
                            }
                        }
                        +
                        inputs.tools.values.map { input ->
                            JSONObject().apply {
                                applyInputFields(this, input)
                                applyToolFields(this, input)
                            }
                        })
                    .filter { inputJson ->
                        inputJson["operation"] != rejectedOperation
                    }
                    .let(::JSONArray)
            }

            // Null counters are dropped before mapping, so the counter array holds only real
            // readings and may be empty.
            val countersJson = memory.counters
                    .filterNotNull()
                    .mapToJSONArray { counter ->
                        JSONObject().apply {
                            put("value", counter.value)
                            put("datetime", counter.date)
                            put("time", counter.time)
                        }
                    }

            json.run {
                put("plan", memory.plan)
                put("code", memory.code)
                put("counter", countersJson)
                // The service must be non-null at this point; its type and, further down, its code
                // are both read through !!.
                put("type", memory.service!!.type)

                // With no equipment, the location's code goes under the same "equipment" key, and
                // "location": true tells the two cases apart. The equipment case never writes
                // "location".
                memory.equipmentHolder?.let { equipment ->
                    put("equipment", equipment.code)
                } ?: run {
                    val location = memory.locationHolder!!
                    put("equipment", location.code)
                    put("location", true)
                }

                put("service", memory.service!!.code)
                put("observation", memory.observation)
                put("startDate", Transformer.toProtheusDateTimeHolder(memory.initialDate))
                put("endDate", Transformer.toProtheusDateTimeHolder(memory.finalDate))
                // The stop dates are optional. Each key is written only when its date exists,
                // unlike startDate and endDate, which are always converted.
                memory.realStopInitialDate?.let { put("downTime", Transformer.toProtheusDateTimeHolder(it)) }
                memory.realStopFinalDate?.let { put("upTime", Transformer.toProtheusDateTimeHolder(it)) }
                put("sequence", memory.maintenance?.code)
                put("checklist", checklistJson)
                put("inputs", inputsJson)

                // The request, work center and cost center are sent only when a service request
                // exists; the null check covers only serviceRequest.
                memory.serviceRequest?.let {
                    put("serviceRequest", memory.serviceRequest)
                    put("workCenter", memory.workCenter)
                    put("costCenter", memory.costCenter)
                }

            }
            return json
        } catch (e: JSONException) {
            return null
        }
    }

    /**
     * This is a getter, not a stored value, so the feature check runs again on every filter call.
     * When conflicting inputs are supported, entries marked "NONE" are dropped; otherwise entries
     * marked "D" are dropped.
     */
    private val rejectedOperation
        get() = when {
            FeatureSupportService.hasSupportForConflictingInputs() -> "NONE"
            else -> "D"
        }

    /**
     * Uses the same rejectedOperation rule as the inputs, so a filtered occurrence never appears
     * under a done input.
     */
    private fun occurrencesToJson(occurrences: List<OccurrenceHolder>) =
            occurrences
                    .filter { occurrence -> occurrence.operation != rejectedOperation }
                    .mapToJSONArray { occurrence ->
                        JSONObject().apply {
                            put("operation", occurrence.operation)
                            put("keyCause", occurrence.keyCause)
                            put("keySolution", occurrence.keySolution)
                            put("problem", occurrence.problem.code)
                            put("cause", occurrence.cause?.code)
                            put("solution", occurrence.solution?.code)
                            put("recno", occurrence.recno)
                            // A note that is null, empty or only whitespace is omitted. Other null
                            // fields vanish only because org.json drops null values.
                            if (!occurrence.note.isNullOrBlank()) put("note", occurrence.note)
                        }
                    }

    /**
     * These are the fields every input kind shares. The "operation" written here is what the
     * filter in encodeToJSON reads back.
     */
    private fun applyInputFields(json: JSONObject, input: InputHolder) {
        json.run {
            put("code", input.item?.code)
            put("task", input.task?.code)
            put("operation", input.operation)
            put("keyTask", input.keyTask)
            put("keyCode", input.keyCode)
            put("taskSequence", input.taskSequence)
            put("sequence", input.sequence)
        }
    }

    private fun applyProductFields(json: JSONObject, product: ProductHolder) {
        json.run {
            put("amount", product.amount)
            put("date", Transformer.toProtheusDateTimeHolder(product.date))
            put("destiny", product.destiny)
            put("warehouse", product.warehouse)
            put("warehouseRequest", product.warehouseRequest)
            put("warehouseItem", product.warehouseItem)
            put("isDone", product.isDone)
            put("sequence", product.sequence)
            put("unity", product.unity)
            // The kind codes are P for product, M for labor, T for third party, E for speciality
            // and F for tool. Products are the only kind that sends their own unit; every other
            // kind sends the fixed unit "H".
            put("type", "P")
            put("note", product.note)
            put("lot", product.lot)
            put("sublot", product.sublot)
            put("location", product.location)
            put("serialNumber", product.serialNumber)
            // Occurrences are attached only to done products, and likewise to done labors and
            // tools. Third parties and specialities never send occurrences.
            if (product.isDone) put("occurrences", occurrencesToJson(product.occurrences))
        }
    }

    private fun applyLaborFields(json: JSONObject, labor: LaborHolder) {
        json.run {
            put("amount", labor.amount)
            put("startDate", Transformer.toProtheusDateTimeHolder(labor.startDate))
            put("endDate", Transformer.toProtheusDateTimeHolder(labor.endDate))
            put("isDone", labor.isDone)
            put("sequence", labor.sequence)
            put("unity", "H")
            put("type", "M")

            // The percent is truncated by toInt, so a value of 75.9 is sent as 75.
            put("percent", labor.percent.toInt())
            put("note", labor.note)
            // A null useCalendar counts as false, so both null and false send "N".
            if (labor.useCalendar == true) {
                put("useCalendar", "S")
            } else {
                put("useCalendar", "N")
            }

            if (labor.isDone) put("occurrences", occurrencesToJson(labor.occurrences))
        }
    }

    private fun applyThirdPartFields(json: JSONObject, thirdPart: ThirdPartHolder) {
        json.run {
            put("amount", thirdPart.amount)
            put("startDate", Transformer.toProtheusDateTimeHolder(thirdPart.startDate))
            put("endDate", Transformer.toProtheusDateTimeHolder(thirdPart.endDate))
            put("isDone", thirdPart.isDone)
            put("warehouseRequest", thirdPart.warehouseRequest)
            put("warehouseItem", thirdPart.warehouseItem)
            put("unity", "H")
            put("type", "T")
            put("note", thirdPart.note)

            thirdPart.store?.let { store ->
                put("store", store)
            }

            // The two fields are written together or not at all; if only one is present, neither
            // key is sent.
            if (thirdPart.scNum != null && thirdPart.scItem != null) {
                put("scNum", thirdPart.scNum)
                put("scItem", thirdPart.scItem)
            }
        }
    }

    private fun applySpecialtyFields(json: JSONObject, speciality: SpecialityHolder) {
        json.run {
            // Specialities and tools both send resourceAmount next to amount. Specialities are the
            // only kind without a "sequence" beyond the one from applyInputFields.
            put("amount", speciality.amount)
            put("resourceAmount", speciality.resourceAmount)
            put("startDate", Transformer.toProtheusDateTimeHolder(speciality.startDate))
            put("endDate", Transformer.toProtheusDateTimeHolder(speciality.endDate))
            put("isDone", speciality.isDone)
            put("unity", "H")
            put("type", "E")
            put("note", speciality.note)
        }
    }

    private fun applyToolFields(json: JSONObject, tool: ToolHolder) {
        json.run {
            put("amount", tool.amount)
            put("resourceAmount", tool.resourceAmount)
            put("startDate", Transformer.toProtheusDateTimeHolder(tool.startDate))
            put("endDate", Transformer.toProtheusDateTimeHolder(tool.endDate))
            put("isDone", tool.isDone)
            put("sequence", tool.sequence)
            put("unity", "H")
            put("type", "F")
            put("note", tool.note)
            // As with products and labors, the occurrence array appears only when the tool is
            // done.
            if (tool.isDone) put("occurrences", occurrencesToJson(tool.occurrences))
        }
    }
}
