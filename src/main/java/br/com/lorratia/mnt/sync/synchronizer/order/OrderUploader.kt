/*
 * Uploads pending service-order creations, updates, cancellations and finishes, then reports the
 * collected failures once every request has answered. Callers set the four lists and the done
 * callback through the chained setters, then call play, which starts one request per item. Every
 * resolve and reject callback goes through feedback, which decrements the matching countdown. On
 * failure it records an error; on success it deletes the local Realm copy of the order with its
 * checklists and inputs. It fires done when all countdowns reach zero, and being synchronized it
 * keeps concurrent callbacks from losing counter or stack updates.
 */
package br.com.lorratia.mnt.sync.synchronizer.order

import android.content.Context

import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.datasource.model.CancelModel
import br.com.lorratia.mnt.datasource.model.FinishModel
import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.synchronizer.sender.CancelSender
import br.com.lorratia.mnt.sync.synchronizer.sender.FinishSender

import io.realm.Realm
import io.realm.RealmQuery

import java.util.Stack

import timber.log.Timber

class OrderUploader (private val context: Context) {

    /**
     * Each list stays null until its setter runs, and play dereferences all four with !!, so every
     * setter must be called, even with an empty list, before play.
     */
    private var toCreate : List<ServiceOrderInMemoryVO>? = null
    private var toUpdate : List<ServiceOrderInMemoryVO>? = null
    private var toCancel : List<CancelModel>? = null
    private var toFinish : List<FinishModel>? = null

    /**
     * Must be set through done() before play, because play or the last feedback invokes it.
     */
    private lateinit var done: (Stack<OrderError>) -> Unit

    inner class OrderError(var plan: String, var order: String, var error: MntError)

    // State
    private val errorStack                              = Stack<OrderError>()

    /**
     * Outstanding request counts per operation, seeded from list sizes by the setters and
     * decremented by feedback.
     */
    private var remainingToCreate                       = 0
    private var remainingToUpdate                       = 0
    private var remainingToCancel                       = 0
    private var remainingToFinish                       = 0

    /**
     * Replaces any earlier list and resets its countdown; a second call overwrites rather than
     * appends.
     */
    fun toCreate (items: List<ServiceOrderInMemoryVO>) : OrderUploader {
        this.toCreate = items
        this.remainingToCreate = items.size
        return this
    }

    fun toUpdate (items: List<ServiceOrderInMemoryVO>) : OrderUploader {
        this.toUpdate = items
        this.remainingToUpdate = items.size
        return this
    }

    fun toCancel (items: List<CancelModel>) : OrderUploader {
        this.toCancel = items
        this.remainingToCancel = items.size
        return this
    }

    fun toFinish (items: List<FinishModel>) : OrderUploader {
        this.toFinish = items
        this.remainingToFinish = items.size
        return this
    }

    fun done (done: (Stack<OrderError>) -> Unit) : OrderUploader {
        this.done = done
        return this
    }

    /**
     * Matches on both code and plan, so an order with the same code in another plan is untouched.
     */
    private fun findServiceOrder(realm: Realm, plan: String, code: String): RealmQuery<ServiceOrder> {
        return realm
            .where(ServiceOrder::class.java)
            .equalTo("code", code)
            .equalTo("plan", plan)
    }

    /**
     * Opens no transaction of its own, so callers must already be inside one.
     */
    private fun deleteOrderRelatedEntities(realm: Realm, plan: String, code: String) {
        realm.where(Checklist::class.java)
            .equalTo("plan", plan).equalTo("order", code)
            .findAll().deleteAllFromRealm()

        realm.where(Input::class.java)
            .equalTo("plan", plan).equalTo("order", code)
            .findAll().deleteAllFromRealm()
    }

    /**
     * Deletes the order only when it is flagged isDeleteAfterSync, together with its related rows,
     * in one transaction; the caller owns and closes the realm.
     */
    fun removeMarkedToDeleteAfterSync(realm: Realm, plan: String, code: String) {
        realm.beginTransaction()
        val order = findServiceOrder(realm, plan, code)
            .equalTo(ServiceOrder::isDeleteAfterSync.name, true)
            .findFirst()
        if (order != null) {
            order.deleteFromRealm()
            deleteOrderRelatedEntities(realm, plan, code)
        }
        realm.commitTransaction()
    }

    /**
     * Opens and closes its own default Realm and deletes every matching order and its related
     * rows, whatever their flag.
     */
    private fun deleteOrderBy(plan: String, code: String) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        findServiceOrder(realm, plan, code).findAll().deleteAllFromRealm()
        deleteOrderRelatedEntities(realm, plan, code)
        realm.commitTransaction()
        realm.close()
    }

    enum class Operation {
        Create,
        Update,
        Cancel,
        Finish
    }

    @Synchronized private fun feedback (op: Operation, plan: String, code: String, err: MntError?) {
        Timber.d("%s: %s - %s, %s", op, plan, code, err == null)
        when (op) {
            Operation.Create -> remainingToCreate--
            Operation.Update -> remainingToUpdate--
            Operation.Cancel -> remainingToCancel--
            Operation.Finish -> remainingToFinish--
        }

        if (err != null) {
            // Attaching plan and code lets whoever handles the conflict tell which order it came
            // from.
            if (err is MntConflictException) {
                err.orderCode = code
                err.orderPlan = plan
            }

            errorStack.push(OrderError(plan, code, err))
        } else {
            // On success the flagged copy is removed first, then deleteOrderBy clears any
            // remaining match, so no local order with that plan and code survives.
            val realm = Realm.getDefaultInstance()
            removeMarkedToDeleteAfterSync(realm, plan, code)
            realm.close()

            deleteOrderBy(plan, code)
        }

        // With two creates and one cancel the countdowns start at 2 and 1, and done fires on the
        // third callback.
        if (didCompleteAll()) {
            done(errorStack)
        }
    }


    private fun didCompleteAll ()
        = remainingToCreate  <= 0
        && remainingToUpdate <= 0
        && remainingToCancel <= 0
        && remainingToFinish <= 0

    /**
     * With all lists empty every countdown is zero, so done fires at once and the loops send
     * nothing.
     */
    fun play () {
        if (didCompleteAll()) {
            done(errorStack)
        }

        // Each item starts an independent request, and its callbacks may arrive in any order.
        toCreate!!.forEach {
            OrderSaver(context)
                .withMemory(it).withMethod("create")
                .resolve { _ -> feedback(Operation.Create, it.plan!!, it.code!!, null) }
                .reject { err ->  feedback(Operation.Create, it.plan!!, it.code!!, err) }
                .send()
        }

        toUpdate!!.forEach {
            OrderSaver(context)
                .withMemory(it).withMethod("update")
                .resolve { _ -> feedback(Operation.Update, it.plan!!, it.code!!, null) }
                .reject { err -> feedback(Operation.Update, it.plan!!, it.code!!, err) }
                .send()
        }

        toCancel!!.forEach { (plan, code, because) ->
            CancelSender
                .withContext(context).inOrder(plan, code).because(because)
                .resolve { feedback(Operation.Cancel, plan, code, null) }
                .reject { err -> feedback(Operation.Cancel, plan, code, err) }
                .send()
        }

        // startDate, endDate, observation and json must be non-null, and the stop dates are read
        // from json.
        toFinish!!.forEach { model ->
            FinishSender
                .withContext(context)
                .inOrder(model.plan, model.code)
                .withCounters(model.counters)
                .withDate(model.startDate!!, model.endDate!!)
                .withStopDate(model.json!!.realStopInitialDate, model.json!!.realStopFinalDate)
                .withObservation(model.observation!!)
                .withFault(model.fault)
                .withJSON(model.json!!)
                .resolve { feedback(Operation.Finish, model.plan, model.code, null) }
                .reject { err -> feedback(Operation.Finish, model.plan, model.code, err) }
                .send()
        }

    }

}
