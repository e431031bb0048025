/*
 * Builds maintenance inputs from the "inputmain" sync file, keyed by equipment, service, sequence,
 * task and code. afterCreate copies the key fields, then the quantity, unit, destination and
 * warehouse values from the JSON.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.MaintenanceInput
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class MaintenanceInputMap : ProtheusEntityMapper<MaintenanceInput>(MaintenanceInput::class.java) {

    override fun compositePK(): List<String> = listOf("equipment", "service", "sequence", "task", "code")

    override val matchesFile: String
        get() = "inputmain"

    override val prettyDescription: String
        get() = "insumos de manutenção"

    override fun afterCreate(json: JSONObject, instance: MaintenanceInput) {
        instance.equipment = json.optString("equipment")
        instance.service = json.optString("service")
        instance.sequence = json.optString("sequence")
        instance.task = json.optString("task")
        instance.type = json.optString("type")
        instance.code = json.optString("code")
        // amount and resourceAmount go through the same optProtheus helpers that InputMap uses.
        // The other fields use plain optString, which yields an empty string when a key is absent.
        instance.amount = json.optProtheusDouble("amount")
        instance.resourceAmount = json.optProtheusInt("resourceAmount")
        instance.unity = json.optString("unity")
        instance.destiny = json.optString("destiny")
        instance.warehouse = json.optString("warehouse")
    }

}
