/*
 * Reads one stored service order, matched by code and plan, from the default Realm and copies it
 * into a ServiceOrderInMemoryVO. The order is fetched while the object is built, right after init
 * opens the Realm. load then resolves the related maintenance, location or equipment, cost center,
 * service, checklist entries and inputs. It turns each into a holder and closes the Realm. Inputs
 * pass through the inherited loadValueIntoListHolder, and the normalizedTaskForInput override
 * resolves task names by order type "P" or "C".
 */
package br.com.lorratia.mnt.business

import br.com.lorratia.mnt.business.model.holder.ChecklistHolder
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.Maintenance
import br.com.lorratia.mnt.sync.model.PrevTask
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.Stage
import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.sync.model.input.Worker
import io.realm.Realm
import java.util.UUID

class OrderLoader(code: String, plan: String) : InputLoader() {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block must
     * stay above the order property, which already queries realm.
     */
    init {
        realm = Realm.getDefaultInstance()
    }

    /**
     * Only the first match is used, and the !! throws a NullPointerException when no order has
     * this code and plan.
     */
    private val order = realm!!.where(ServiceOrder::class.java).equalTo("code", code).equalTo("plan", plan).findFirst()!!

    fun load(): ServiceOrderInMemoryVO {
        // This may be null, and then memory.maintenance stays null.
        val maintenance = realm!!.where(Maintenance::class.java).equalTo("equipment", order.equipment).equalTo("service", order.service).equalTo("sequence", order.sequence).findFirst()

        // The order's equipment code points to a location when the location flag is set
        val location = if (order.location == true) {
            realm!!.where(Location::class.java).equalTo("code", order.equipment).findFirst()!!
        } else {
            null
        }
        // Exactly one of location and equipment is non-null, chosen by the flag. The !! throws if
        // the referenced record does not exist.
        val equipment = if (order.location != true) {
            realm!!.where(Equipment::class.java).equalTo("code", order.equipment).findFirst()!!
        } else {
            null
        }

        val costCenter = if (order.location == true) {
            order.costCenter?.let {
                realm!!.where(CostCenter::class.java).equalTo("code", it).findFirst()
            }
        } else {
            order.costCenter?.let {
                realm!!.where(CostCenter::class.java).equalTo("code", it).findFirst()
            }
        }
        val service = realm!!.where(Service::class.java).equalTo("code", order.service).findFirst()!!

        val checklistEntries = realm!!.where(Checklist::class.java).equalTo("order", order.code).equalTo("plan", order.plan).findAll()
        val inputs = realm!!.where(Input::class.java).equalTo("plan", order.plan).equalTo("order", order.code).findAll()

        val memory = ServiceOrderInMemoryVO()
        memory.plan = order.plan
        memory.code = order.code
        memory.type = order.type
        memory.counters = order.counters.map { OrderCounterHolder.from(it) }.toMutableList()
        memory.serviceRequest = order.serviceRequest
        memory.costCenter = order.costCenter
        // An order with no cost center code, or whose code matches no CostCenter, gets an empty
        // name rather than null.
        memory.costCenterName = costCenter?.run { this.name } ?: ""
        memory.workCenter = order.workCenter
        memory.maintenance = maintenance?.run { PairHolder(order.sequence, name) }
        memory.equipmentHolder = equipment?.let {
            val holder = EquipmentHolder.fromEquipment(it)
            holder.costCenter = it.costCenter
            holder.localization = it.localization
            holder.familyCode = it.familyCode
            return@let holder
        }
        memory.locationHolder = location?.let {
            val holder = LocationHolder.fromLocation(it)
            holder.costCenterCode = it.costCenterCode
            holder.path = it.path
            return@let holder
        }
        // The expected dates are always converted. Each stop date is set only when the order has
        // it, so the rest keep the VO's own values.
        memory.initialDate = DateTimeHolder.fromProtheusDate(order.expectedInitialDate)
        memory.finalDate = DateTimeHolder.fromProtheusDate(order.expectedFinalDate)
        order.estimatedStopInitialDate?.let { memory.estimatedStopInitialDate = DateTimeHolder.fromProtheusDate(it) }
        order.estimatedStopFinalDate?.let { memory.estimatedStopFinalDate = DateTimeHolder.fromProtheusDate(it) }
        order.realStopInitialDate?.let { memory.realStopInitialDate = DateTimeHolder.fromProtheusDate(it) }
        order.realStopFinalDate?.let { memory.realStopFinalDate = DateTimeHolder.fromProtheusDate(it) }
        memory.observation = order.observation
        memory.service = ServiceHolder(order.service, service.name, service.type)

        memory.checklist = arrayListOf()
        memory.inputs = InputListHolder()

        // Each checklist entry becomes one ChecklistHolder, and entries keep the order Realm
        // returns them in.
        checklistEntries.forEach {
            var task: PairHolder?
            var step: Stage?
            var worker: Worker?

            if (order.type == "P") {
                // For preventive orders the task is looked up by the equipment code, or the
                // location code when there is no equipment, plus service, sequence and task. A
                // missing PrevTask yields the placeholder task "0".
                val prevTask = realm!!.where(PrevTask::class.java)
                        .equalTo("equipment", equipment?.code ?: location?.code).equalTo("service", service.code).equalTo("sequence", order.sequence).equalTo("task", it.task).findFirst()

                task = if (prevTask != null) {
                    PairHolder(prevTask.task, prevTask.description)
                } else {
                    PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
                }
            } else {
                // For any other type the Task record must exist, or the !! throws.
                val simpleTask = realm!!.where(Task::class.java).equalTo("code", it.task).findFirst()!!
                task = PairHolder(simpleTask.code, simpleTask.name)
            }

            // Each entry's code must match a Stage, or the !! throws.
            step = realm!!.where(Stage::class.java).equalTo("code", it.code).findFirst()!!

            worker = if (it.worker != null) {
                realm!!.where(Worker::class.java).equalTo("code", it.worker).findFirst()
            } else {
                null
            }

            val holder = ChecklistHolder()
            // Done-ness is derived from the lookup, so an entry whose worker code matches no
            // Worker counts as not done and has no worker.
            holder.isDone = worker != null
            if (worker != null) {
                holder.worker = PairHolder(worker.code, worker.name)
            }
            holder.task = task
            holder.option = step.option
            holder.step = PairHolder(step.code, step.name)
            // A new random guid is made on every load, so the same stored entry gets a different
            // guid each time.
            holder.guid = UUID.randomUUID().toString()

            memory.checklist!!.add(holder)
        }

        inputs.forEach {
            loadValueIntoListHolder(it, memory.inputs!!)
        }

        // The memory holds copies only, so the Realm opened in init can close.
        realm!!.close()
        return memory
    }

    /**
     * Preventive ("P") inputs with task "0" get the placeholder. Others try PrevTask, then Task,
     * and throw when neither is found. Corrective ("C") inputs require a Task record, and all
     * other types get the placeholder.
     */
    override fun normalizedTaskForInput(input: Input): PairHolder {
        return if (order.type == "P") {
            if (input.task == "0") {
                return PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
            } else {
                val prevTask = prevTask(input)
                if (prevTask != null) {
                    return PairHolder(prevTask.task, prevTask.description)
                } else {
                    val task = task(input)
                    if (task != null) {
                        return PairHolder(task.code, task.name)
                    }
                    throw Exception("-> Tarefa ${input.task}")
                }
            }
        } else if (order.type == "C") {
            val simpleTask = realm!!.where(Task::class.java).equalTo("code", input.task).findFirst()!!
            PairHolder(simpleTask.code, simpleTask.name)
        } else {
            PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
        }
    }

    /**
     * Returns null when the current branch does not use tasks, so a preventive input without a
     * PrevTask then reaches the throw in normalizedTaskForInput.
     */
    private fun task(input: Input): Task? {
        return if (SessionService.currentBranch().useTask) {
            realm!!.where(Task::class.java).equalTo("code", input.task).findFirst()
        } else {
            null
        }
    }

    private fun prevTask(input: Input): PrevTask? {
        // The order's equipment code is matched against PrevTask.equipment even for location
        // orders.
        return realm!!.where(PrevTask::class.java).equalTo("equipment", order.equipment).equalTo("service", order.service).equalTo("sequence", order.sequence).equalTo("task", input.task).findFirst()
    }

}
