/*
 * Backs the order list with local Realm data and AppPreferences. Each Realm method opens the
 * default instance, makes its changes inside a single transaction, commits and closes. startTask
 * records a start date and task in preferences. getInputInProgress later reads those values back
 * to build a manual ("M") input. syncInput sends that input asynchronously and reports the outcome
 * to the domain. On failure, the domain calls updateInput to keep the input in Realm.
 */
package br.com.lorratia.mnt.ui.main.service.orders.page

import android.content.Context

import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.PrevTask
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.synchronizer.sender.InputSender
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListInteractor

import io.realm.Realm

import java.util.Date

class OrderListInteractor(private val context: Context, private val appPreferences: AppPreferences) : IOrderListInteractor {

    /**
     * An order is identified by code plus plan. If no order matches, the caller's transaction is
     * cancelled and realm closed before this throws.
     */
    private fun findOrderByItem(realm: Realm, model: ServiceOrderVO): ServiceOrder {
        val order = model.order
        return realm.where(ServiceOrder::class.java)
                .equalTo("code", order.code)
                .equalTo("plan", order.plan)
                .findFirst() ?: run {
                    realm.cancelTransaction()
                    realm.close()
                    throw NullPointerException("No order ${order.code} in plan ${order.plan}")
                }
    }

    /**
     * refresh() runs before the transaction so the lookup sees the latest committed data. If the
     * order is missing, findOrderByItem cancels the transaction and closes the Realm before
     * throwing, so nothing is changed. The request order is matched on order code alone, and the
     * first match is used. If there is no request order, only the order itself is reset.
     */
    override fun revertCancellation(domain: IOrderListDomain, model: ServiceOrderVO) {
        val realm = Realm.getDefaultInstance()
        realm.refresh()
        realm.beginTransaction()
        val order = findOrderByItem(realm, model)
        order.localState = null
        order.cancellationReason = null

        val requestOrder = realm.where(RequestOrder::class.java)
                .equalTo("orderCode", order.code)
                .findFirst()
        if (requestOrder != null) {
            requestOrder.canceled = false
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * Follows the same steps as revertCancellation, but clears the finalization fields and resets
     * the request order's finished flag instead of canceled.
     */
    override fun revertFinalization(domain: IOrderListDomain, model: ServiceOrderVO) {
        val realm = Realm.getDefaultInstance()
        realm.refresh()
        realm.beginTransaction()
        val order = findOrderByItem(realm, model)
        order.localState = null
        order.finalizationObservation = null
        order.fault = null
        order.realFinalDate = null

        val requestOrder = realm.where(RequestOrder::class.java)
                .equalTo("orderCode", order.code)
                .findFirst()
        if (requestOrder != null) {
            requestOrder.finished = false
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * Removes the order together with its inputs, its checklists and its request order, all
     * matched by plan plus code, in one transaction. Either all of them are deleted or none. A
     * missing order or request order is skipped without an error, and empty input or checklist
     * results delete nothing.
     */
    override fun deleteOrder(domain: IOrderListDomain, model: ServiceOrderVO) {
        val item = model.order
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        val order = realm.where(ServiceOrder::class.java)
                .equalTo("plan", item.plan)
                .equalTo("code", item.code)
                .findFirst()
        if (order != null) {
            order.deleteFromRealm()
        }
        val inputs = realm.where(Input::class.java)
                .equalTo("plan", item.plan)
                .equalTo("order", item.code)
                .findAll()
        inputs.deleteAllFromRealm()

        val checklists = realm.where(Checklist::class.java)
                .equalTo("plan", item.plan)
                .equalTo("order", item.code)
                .findAll()
        checklists.deleteAllFromRealm()

        val requestOrder = realm.where(RequestOrder::class.java)
                .equalTo("orderCode", item.code)
                .equalTo("plan", item.plan)
                .findFirst()
        if (requestOrder != null) {
            requestOrder.deleteFromRealm()
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * The start date is the current time formatted by Transformer.toProtheusDate. Both preference
     * values are overwritten, so only one task in progress is remembered at a time.
     */
    override fun startTask(domain: IOrderListDomain, model: ServiceOrderVO) {
        saveProgressInformation(Transformer.toProtheusDate(Date()), model.currentTask)
    }

    private fun saveProgressInformation(startDate: String?, currentTask: String?) {
        appPreferences.playingOrderStartDate = startDate
        appPreferences.playingOrderTask = currentTask
    }

    /**
     * If no order matches the input's code and plan, the input is still saved and no order is
     * flagged.
     */
    override fun updateInput(domain: IOrderListDomain, input: Input) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.copyToRealm(input)
        val order = realm.where(ServiceOrder::class.java)
                .equalTo("code", input.order)
                .equalTo("plan", input.plan)
                .findFirst()
        order?.isLocal = true
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Each pending manual input (type "M", not done) of this order is resolved to a task code and
     * name. For "P" orders, the task is looked up in PrevTask by equipment code (or location
     * code), service, sequence and task. For other orders, it is looked up in Task by code. The
     * location is used only when order.location is true; false or null selects the equipment.
     * Inputs with no matching task are dropped.
     */
    override fun getTasks(domain: IOrderListDomain, model: ServiceOrderVO): List<Task> {
        val order = model.order
        val location: Location?
        val equipment: Equipment?
        if (model.order.location == true) {
            location = model.location
            equipment = null
        } else {
            location = null
            equipment = model.equipment
        }
        val service = model.service
        val realm = Realm.getDefaultInstance()

        val inputs = realm.where(Input::class.java)
                .equalTo("type", "M")
                .equalTo("order", order.code)
                .equalTo("isDone", false)
                .equalTo("plan", order.plan)
                .findAll()

        // The loop builds new, unmanaged Task objects rather than returning Realm-managed ones, so
        // the list stays usable after realm.close().
        val list = inputs.map {
            val pair = if ("P" == order.type) {
                val code = equipment?.code ?: location?.code
                val task = realm.where(PrevTask::class.java)
                        .equalTo("equipment", code)
                        .equalTo("service", service.code)
                        .equalTo("sequence", order.sequence)
                        .equalTo("task", it.task)
                        .findFirst()
                if (task != null) {
                    PairHolder(task.task, task.description)
                } else null
            } else {
                val task = realm.where(Task::class.java).equalTo("code", it.task).findFirst()
                if (task != null) PairHolder(task.code, task.name) else null
            }

            if (pair?.code == null) {
                null
            } else {
                val task = Task()
                task.code = pair.code!!
                task.name = pair.name!!
                task
            }
        }
        // Duplicates are removed by code, keeping the first one. Example: inputs for tasks A, A
        // and B, where B is not found, give [A].
        val takeList = list
                .asSequence()
                .filterNotNull()
                .distinctBy { it.code }
                .toList()
        realm.close()
        return takeList
    }

    /**
     * Builds a new unmanaged input from the values startTask stored. No Realm access happens here.
     * The start and end dates are both the stored start date, and the input is marked done with
     * amount 0 and percent 0. If startTask was never called, the dates and task are whatever the
     * preferences hold. The worker code is null when there is no current user.
     */
    override fun getInputInProgress(domain: IOrderListDomain, model: ServiceOrderVO): Input {
        val user = SessionService.currentUser()
        val input = Input()
        val startDate = appPreferences.playingOrderStartDate
        val task = appPreferences.playingOrderTask

        input.type = "M"
        input.startDate = startDate
        input.endDate = startDate
        input.order = model.order.code
        input.plan = model.order.plan
        input.task = task
        input.amount = 0.0
        input.isDone = true
        input.percent = 0f
        input.code = user?.workerCode
        return input
    }

    /**
     * The call returns immediately. Later, reject routes the error to onSyncInputFailure, and
     * resolve routes the message to onSyncInputSuccess; both receive the same input.
     */
    override fun syncInput(domain: IOrderListDomain, input: Input) {
        InputSender(context)
                .input(input)
                .reject { error -> domain.onSyncInputFailure(error, input) }
                .resolve { message -> domain.onSyncInputSuccess(message, input) }
                .sendAsync()
    }

}
