/*
 * Builds order checklists from the "checkso" sync file, keyed by order, plan, task and code.
 * afterCreate copies those fields along with the worker and the blocked flag.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import org.json.JSONObject

class ChecklistMap : ProtheusEntityMapper<Checklist>(Checklist::class.java) {

    override fun compositePK(): List<String> = listOf("order", "plan", "task", "code")

    override val matchesFile: String
        get() = "checkso"

    override val prettyDescription: String
        get() = "checklists de ordens"

    override fun afterCreate(json: JSONObject, instance: Checklist) {
        instance.order = json.optString("order")
        instance.plan = json.optString("plan")
        instance.task = json.optString("task")
        instance.code = json.optString("code")
        // The worker is read from the "user" key, not from a key named worker.
        instance.worker = json.optString("user")
        // A missing blocked key leaves the checklist unblocked.
        instance.blocked = json.optBoolean("blocked", false)
    }

}
