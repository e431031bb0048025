/*
 * Fills an in-memory service order with the default checklist and inputs of a preventive
 * maintenance plan. Records are selected by the VO's equipment code, service code and maintenance
 * code, the last used as the sequence. initialize runs the checklist step and then the inputs
 * step, and each replaces the VO's list. The Realm opened in init is closed afterward. The VO must
 * already have equipmentHolder, service and maintenance set, or the !! accesses throw.
 */
package br.com.lorratia.mnt.business

import br.com.lorratia.mnt.business.model.holder.ChecklistHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.MaintenanceChecklist
import br.com.lorratia.mnt.sync.model.MaintenanceInput
import br.com.lorratia.mnt.sync.model.PrevTask
import br.com.lorratia.mnt.sync.model.Stage
import io.realm.Realm
import java.util.UUID

class PreventivePresetLoader(private val memory: ServiceOrderInMemoryVO): InputLoader() {

    init {
        realm = Realm.getDefaultInstance()
    }

    /**
     * The finally block closes the Realm even when a step throws, so each loader serves a single
     * initialize call.
     */
    fun initialize() {
        try {
            initializeMaintenanceChecklists()
            initializeMaintenanceInputs()
        } finally {
            realm!!.close()
        }
    }

    private fun initializeMaintenanceInputs() {
        memory.inputs = InputListHolder()

        // Inputs are built afresh from MaintenanceInput records, and any inputs already in the VO
        // are discarded.
        val inputs = realm!!.where(MaintenanceInput::class.java).equalTo("equipment", memory.equipmentHolder!!.code).equalTo("service", memory.service!!.code).equalTo("sequence", memory.maintenance!!.code).findAll()
        inputs.forEach {
            val task = it.task
            val type = it.type
            val resource = it.code
            val amount = it.amount
            val resourceAmount = it.resourceAmount
            val unity = it.unity
            val destiny = it.destiny
            val warehouse = it.warehouse

            // Each preset becomes an Input with plan "C" and no order. The integer-typed amount is
            // widened to Double.
            val input = Input(
                    task = task, type = type, code = resource, amount = amount.toDouble(),
                    resourceAmount = resourceAmount, warehouse = warehouse,
                    unity = unity, destiny = destiny,
                    plan = "C", order = null, startDate = null, endDate = null
            )

            // The input's start and end dates copy the VO's planned dates in Protheus format. They
            // stay null when the VO lacks them.
            memory.initialDate?.let { input.startDate = Transformer.toProtheusDate(it.toCalendar().time) }
            memory.finalDate?.let { input.endDate = Transformer.toProtheusDate(it.toCalendar().time) }

            loadValueIntoListHolder(input, memory.inputs!!)
        }
    }

    private fun initializeMaintenanceChecklists() {
        memory.checklist = arrayListOf()

        val items = realm!!.where(MaintenanceChecklist::class.java).equalTo("equipment", memory.equipmentHolder!!.code).equalTo("service", memory.service!!.code).equalTo("sequence", memory.maintenance!!.code).findAll()
        items.forEach {
            val prevTask = realm!!.where(PrevTask::class.java)
                    .equalTo("equipment", memory.equipmentHolder!!.code).equalTo("service", memory.service!!.code).equalTo("sequence", memory.maintenance!!.code)
                    .equalTo("task", it.task).findFirst()

            // A checklist item whose task has no PrevTask falls back to the placeholder task "0".
            val task = if (prevTask != null) {
                PairHolder(prevTask.task, prevTask.description)
            } else {
                PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
            }

            // Every item's code must match a Stage, or the !! throws.
            val step = realm!!.where(Stage::class.java).equalTo("code", it.code).findFirst()!!

            val holder = ChecklistHolder()

            holder.task = task
            holder.step = PairHolder(step.code, step.name)
            // Preset items always start undone and with no worker assigned.
            holder.isDone = false
            holder.worker = null
            holder.option = step.option
            holder.guid = UUID.randomUUID().toString()

            memory.checklist!!.add(holder)
        }
    }

    /**
     * Task "0" maps straight to the placeholder. Any other task must have a matching PrevTask,
     * because there is no Task fallback here and the !! throws otherwise.
     */
    override fun normalizedTaskForInput(input: Input): PairHolder {
        if (input.task == "0") {
            return PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
        } else {
            val prevTask = realm!!.where(PrevTask::class.java)
                    .equalTo("equipment", memory.equipmentHolder!!.code).equalTo("service", memory.service!!.code).equalTo("sequence", memory.maintenance!!.code)
                    .equalTo("task", input.task).findFirst()!!

            return PairHolder(prevTask.task, prevTask.description)
        }
    }

}
