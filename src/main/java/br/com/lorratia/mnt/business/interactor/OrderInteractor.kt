/*
 * Saves, cancels and finishes maintenance service orders. Each action tries the server first
 * through OrderSaver, CancelSender or FinishSender, then writes the outcome into the default Realm
 * and reports to the IOrderDomain callbacks on the main looper. A forced call skips the server and
 * writes straight to Realm. A rejection with code 2 falls back to that same local write, and a
 * MntConflictException with code 1 or 2 goes to the domain for conflict resolution. Each method
 * opens its own Realm instance and closes it when its flow ends, often inside a callback posted
 * later. Helpers turn the server's generated-actions JSON into dialog text and decide whether an
 * order not owned by the user stays on the device after sync.
 */
package br.com.lorratia.mnt.business.interactor

import android.os.Handler
import android.os.Looper

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.IOrderDomain
import br.com.lorratia.mnt.business.contract.IOrderInteractor
import br.com.lorratia.mnt.business.model.ServicePicture
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.model.holder.SpecialityHolder
import br.com.lorratia.mnt.business.model.holder.toInput
import br.com.lorratia.mnt.business.util.Mutable
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestByRelatedOrder
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.Answer
import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Occurrence
import br.com.lorratia.mnt.sync.model.OrderCounter
import br.com.lorratia.mnt.sync.model.OrderPendingOperation
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.User
import br.com.lorratia.mnt.sync.model.setCounters
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.sync.synchronizer.order.OrderSaver
import br.com.lorratia.mnt.sync.synchronizer.order.OrderUploader
import br.com.lorratia.mnt.sync.synchronizer.sender.CancelSender
import br.com.lorratia.mnt.sync.synchronizer.sender.FinishSender
import br.com.lorratia.mnt.ui.helpers.OrderHelper

import io.realm.Realm
import io.sentry.Sentry

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Has no fields: all state lives in Realm and in the arguments, so one instance can handle any
 * number of orders, one after another.
 */
internal class OrderInteractor : IOrderInteractor {

    /**
     * The domain argument is ignored, and the code comes from OrderHelper alone.
     */
    override fun nextLocal(domain: IOrderDomain): String {
        return OrderHelper.nextLocalCode()
    }

    /**
     * Matches pictures whose serviceId is the code prefixed with "LOCAL.", so pictures already
     * stored under a server code are left untouched.
     */
    override fun deleteOrderPictures(code: String) {
        // Runs as a synchronous transaction on the calling thread and closes the instance before
        // returning.
        with (Realm.getDefaultInstance()) {
            beginTransaction()
            where(ServicePicture::class.java)
                .equalTo("serviceId", "LOCAL.$code")
                .findAll().deleteAllFromRealm()
            commitTransaction()
            close()
        }
    }

    /**
     * The delete runs asynchronously, so the instance cannot be closed right after the call.
     * Instead, close is called in both the success and the error callback. Only answers flagged
     * isLocal for this exact order and plan are removed.
     */
    override fun clearLocalAnswers(order: String, plan: String) {
        with(Realm.getDefaultInstance()) {
            executeTransactionAsync({
                it.where(Answer::class.java)
                    .equalTo("order", order)
                    .equalTo("plan", plan)
                    .equalTo("isLocal", true)
                    .findAll().deleteAllFromRealm()

            }, {
                close()

            }, {
                // Failures are logged and sent to Sentry before closing, and the caller is not
                // told.
                e -> Timber.e(e, "Clear local answers transaction error")
                Sentry.captureException(e)
                close()
            })
        }
    }

    /**
     * Returns the first order matching both keys, or null. It is used once before the server call
     * and again inside persistChanges, after the keys may have changed.
     */
    private fun getOrder(realm: Realm, code: String, plan: String): ServiceOrder? =
        realm.where(ServiceOrder::class.java)
            .equalTo("plan", plan)
            .equalTo("code", code)
            .findFirst()

    /**
     * Validates the form, then writes it directly when force is set, or sends it with OrderSaver
     * and writes after the answer. The Realm opened below stays open across the async call and is
     * closed by whichever branch ends the flow: persistChanges or one of the posted error
     * handlers.
     */
    override fun save(domain: IOrderDomain, memory: ServiceOrderInMemoryVO, isLocal: Boolean, force: Boolean) {
        // A validation error stops the flow before any Realm or network work and is shown through
        // sendError.
        findErrors(memory, domain)?.let {
            domain.sendError(it)
            return
        }

        // All domain callbacks and later Realm writes are posted here, so they run on the main
        // thread in the order they were posted.
        val handler = Handler(Looper.getMainLooper())

        Realm.getDefaultInstance().apply {
            // Both keys must be set; the !! throws on a form without a code or plan.
            val code = memory.code!!
            val plan = memory.plan!!

            val orderFromDb = getOrder(this, code, plan)
            // When nothing is stored yet, an unmanaged ServiceOrder is used. It is filled in
            // persistChanges, and copyToRealm there runs only on the non-upload path.
            val orderRef = orderFromDb ?: ServiceOrder()
            // Kept mutable so the success callback can clear it before persistChanges reads it. A
            // server-accepted save stores isLocal false, while a forced save or a code-2 fallback
            // keeps the caller's value.
            val objIsLocal = Mutable(isLocal)

            // Only a new order gets isOwner true; an existing one keeps its stored ownership,
            // which decides isDeleteAfterSync below.
            if (orderFromDb == null) {
                orderRef.apply {
                    this.plan = plan
                    this.code = code
                    this.isOwner = true
                }
            }

            // The upload argument is true only after the server accepted the order. The steps run
            // in this order: write the whole form in one transaction, commit, then (on upload)
            // prune marked orders and start a sync, notify the domain, and finally close the Realm
            // this save opened.
            val persistChanges = fun(upload: Boolean) {
                // Uses memory's keys, which the server answer may have replaced. A LOCAL order
                // saved online is found under its new keys if such a row exists; otherwise the
                // earlier reference is reused.
                val order: ServiceOrder = getOrder(this, memory.code!!, memory.plan!!) ?: orderRef

                beginTransaction()

                // An explicit memory.type wins. Otherwise a maintenance code gives "P". For
                // example, type null with maintenance code "000123" gives type "P" and sequence
                // "000123", while no maintenance gives "C" and sequence "0".
                val type = memory.type ?: if (memory.maintenance?.code != null) "P" else "C"

                order.apply {
                    this.plan = memory.plan!!
                    this.code = memory.code!!
                    // Type "P" requires a maintenance code, so an explicit "P" without one throws
                    // here.
                    this.sequence = if (type == "P") memory.maintenance!!.code!! else "0"

                    // The equipment branch also stores the cost center and counters. The location
                    // branch sets location true and leaves counters alone. findErrors guarantees
                    // that one of the two holders is present.
                    memory.equipmentHolder?.let {
                        this.equipment = it.code
                        this.location = it.location == true
                        this.isLocal = objIsLocal.value
                        this.costCenter = it.costCenter

                        // Each non-null counter holder is copied into Realm first, so the order
                        // links to managed counters.
                        val counters = memory.counters
                            .filterNotNull()
                            .map { h -> copyToRealm(OrderCounter.fromHolder(h)) }

                        this.setCounters(counters)
                    } ?: run {
                        this.equipment = memory.locationHolder!!.code
                        this.location = true
                        this.isLocal = objIsLocal.value
                    }

                    this.service = memory.service!!.code
                    this.observation = memory.observation!!
                    this.type = type
                    // Initial and final dates are required and reduced to date-only values through
                    // Transformer.toProtheusDate.
                    this.expectedInitialDate = Transformer.toProtheusDate(memory.initialDate!!.toCalendar().time)
                    this.expectedFinalDate = Transformer.toProtheusDate(memory.finalDate!!.toCalendar().time)

                    // Stop dates are only overwritten when given; a null one leaves the stored
                    // value as it was.
                    memory.realStopInitialDate?.let {
                        this.realStopInitialDate = Transformer.toProtheusDateTimeHolder(it)
                    }

                    memory.realStopFinalDate?.let {
                        this.realStopFinalDate = Transformer.toProtheusDateTimeHolder(it)
                    }
                }

                // The checklist is replaced wholesale: stored rows for this plan and order are
                // deleted, then every item is recreated. A null checklist keeps the stored rows.
                memory.checklist?.let {
                    where(Checklist::class.java)
                        .equalTo("plan", memory.plan)
                        .equalTo("order", memory.code)
                        .findAll().deleteAllFromRealm()

                    // Task and step codes are required for each item, but the worker may be
                    // absent.
                    it.forEach {
                        val checklist = Checklist().apply{
                            this.order = memory.code!!
                            this.plan = memory.plan!!
                            this.task = it.task.code!!
                            this.code = it.step.code!!
                            this.worker = it.worker?.code
                        }

                        copyToRealm(checklist)
                    }
                }

                // Inputs use the same delete-then-recreate pattern. Each holder map becomes Input
                // rows tagged by kind: "P" products, "M" labors, "T" third parts, "E"
                // specialities, "F" tools. A null inputs value leaves the stored inputs untouched.
                memory.inputs?.apply {
                    where(Input::class.java)
                        .equalTo("plan", memory.plan)
                        .equalTo("order", memory.code)
                        .findAll().deleteAllFromRealm()

                    // Products carry a single date and warehouse, unity and destiny fields.
                    this.products.values.forEach {
                        val input = Input(
                            it.sequence,
                            it.keyTask,
                            it.keyCode,
                            it.taskSequence,
                            it.operation,
                            memory.code,
                            memory.plan,
                            it.item.code,
                            it.task.code,
                            "P",
                            it.note,
                            it.amount,
                            it.isDone,
                            Transformer.toProtheusDate(it.date?.toCalendar()?.time),
                            warehouse = it.warehouse,
                            warehouseItem = it.warehouseItem,
                            warehouseRequest = it.warehouseRequest,
                            unity = it.unity,
                            destiny = it.destiny
                        )

                        // Occurrences are copied into Realm one by one and attached to the input.
                        // Products, labors and tools carry occurrences; third parts and
                        // specialities carry none.
                        if (it.occurrences.isNotEmpty()) {
                            val occurrences = ArrayList<Occurrence>()

                            it.occurrences.forEach { holder ->
                                val occurrence = Occurrence.fromHolder(holder)
                                copyToRealm(occurrence)

                                occurrences.add(occurrence)
                            }

                            input.occurrences.addAll(occurrences)
                        }

                        copyToRealm(input)
                    }

                    // Labors carry a start and an end date, a percent and the useCalendar flag.
                    this.labors.values.forEach {
                        val input = Input(
                            it.sequence,
                            it.keyTask,
                            it.keyCode,
                            it.taskSequence,
                            it.operation,
                            memory.code,
                            memory.plan,
                            it.item.code,
                            it.task.code,
                            "M",
                            it.note,
                            it.amount,
                            it.isDone,
                            Transformer.toProtheusDate(it.startDate?.toCalendar()?.time),
                            Transformer.toProtheusDate(it.endDate?.toCalendar()?.time),
                            it.percent,
                            useCalendar = it.useCalendar
                        )

                        if (it.occurrences.isNotEmpty()) {
                            val occurrences = ArrayList<Occurrence>()

                            it.occurrences.forEach { holder ->
                                val occurrence = Occurrence.fromHolder(holder)
                                copyToRealm(occurrence)

                                occurrences.add(occurrence)
                            }

                            input.occurrences.addAll(occurrences)
                        }

                        copyToRealm(input)
                    }

                    // Third parts carry purchase fields (scNum, scItem, store) and warehouse
                    // references.
                    this.thirdParts.values.forEach {
                        val input = Input(
                            it.sequence,
                            it.keyTask,
                            it.keyCode,
                            it.taskSequence,
                            it.operation,
                            memory.code,
                            memory.plan,
                            it.item.code,
                            it.task.code,
                            "T",
                            it.note,
                            it.amount,
                            it.isDone,
                            Transformer.toProtheusDate(it.startDate?.toCalendar()?.time),
                            Transformer.toProtheusDate(it.endDate?.toCalendar()?.time),
                            warehouseItem = it.warehouseItem,
                            warehouseRequest = it.warehouseRequest,
                            scNum = it.scNum,
                            scItem = it.scItem,
                            store = it.store
                        )

                        copyToRealm(input)
                    }

                    // Specialities carry resourceAmount.
                    this.specialities.values.forEach {
                        val input = Input(
                            it.sequence,
                            it.keyTask,
                            it.keyCode,
                            it.taskSequence,
                            it.operation,
                            memory.code,
                            memory.plan,
                            it.item.code,
                            it.task.code,
                            "E",
                            it.note,
                            it.amount,
                            it.isDone,
                            Transformer.toProtheusDate(it.startDate?.toCalendar()?.time),
                            Transformer.toProtheusDate(it.endDate?.toCalendar()?.time),
                            resourceAmount = it.resourceAmount
                        )

                        copyToRealm(input)
                    }

                    // Tools carry resourceAmount and may also have occurrences.
                    this.tools.values.forEach {
                        val input = Input(
                            it.sequence,
                            it.keyTask,
                            it.keyCode,
                            it.taskSequence,
                            it.operation,
                            memory.code,
                            memory.plan,
                            it.item.code,
                            it.task.code,
                            "F",
                            it.note,
                            it.amount,
                            it.isDone,
                            Transformer.toProtheusDate(it.startDate?.toCalendar()?.time),
                            Transformer.toProtheusDate(it.endDate?.toCalendar()?.time),
                            resourceAmount = it.resourceAmount
                        )

                        if (it.occurrences.isNotEmpty()) {
                            val occurrences = ArrayList<Occurrence>()

                            it.occurrences.forEach { holder ->
                                val occurrence = Occurrence.fromHolder(holder)
                                copyToRealm(occurrence)

                                occurrences.add(occurrence)
                            }

                            input.occurrences.addAll(occurrences)
                        }

                        copyToRealm(input)
                    }
                }

                // True only when inputs were given, the order is not owned here, and the user
                // filters reject it. For example, a non-owned order with only the "this user"
                // filter on and no labor matching the user's worker code is marked.
                order.isDeleteAfterSync = memory.inputs != null
                        && !order.isOwner
                        && !shouldKeepAfterSync(memory.inputs!!)

                if (orderFromDb == null && !upload) {
                    copyToRealm(order)
                }

                commitTransaction()

                // The pruning runs after commit so it sees the mark just written. Synchronizer.run
                // then starts a sync of pending data.
                if (upload) {
                    OrderUploader(domain.context)
                        .removeMarkedToDeleteAfterSync(this, order.plan, order.code)
                    Synchronizer.run()
                }

                // The second argument is false only when the order was under the "LOCAL" plan
                // before saving (the server's answer has replaced memory.plan by now).
                domain.afterSave(upload, plan != "LOCAL")
                close()
            }

            // A forced save skips the server entirely and writes with upload false.
            if (force) {
                persistChanges(false)
                return
            }

            // The method is "update" only for a stored order whose plan is not "LOCAL". A new
            // order, or one stored under "LOCAL", is sent as "create".
            OrderSaver(domain.context).withMemory(memory)
                .withMethod(if (orderFromDb != null && orderRef.plan != "LOCAL")
                    "update"
                    else "create").resolve {
                try {
                    // The server accepted the order, so it is no longer stored as local.
                    objIsLocal.value = false

                    // The answer must contain a data object with code and plan. These replace
                    // memory's keys, so everything written later uses the server's keys. A missing
                    // field throws JSONException, which is handled below.
                    val data = JSONObject(it).getJSONObject("data")
                    memory.code = data.getString("code")
                    memory.plan = data.getString("plan")

                    val msg = getGeneratedActionsMessage(data)

                    // The pending operation is written in its own transaction on a separate Realm
                    // instance, before the order itself is persisted.
                    savePendingSyncOnUpdateFinish(memory.code!!)

                    // When the server generated actions, persistence waits until the user closes
                    // the dialog. Otherwise it is simply posted.
                    if (msg.isNotEmpty()) {
                        handler.post {
                            domain.showDialog("Ações realizadas", msg) {
                                persistChanges(true)
                            }
                        }
                    } else {
                        handler.post {
                            persistChanges(true)
                        }
                    }
                } catch (ex: JSONException) {
                    // Unreadable responses end the flow: the error is shown and the Realm closed,
                    // with nothing persisted.
                    Timber.d(ex)

                    handler.post {
                        domain.sendError(ex.message)
                        close()
                    }

                } catch (ex: Throwable) {
                    // Other failures go to Sentry, tagged with the order and plan, while the user
                    // sees a generic message.
                    Sentry.setExtra("order", memory.code!!)
                    Sentry.setExtra("plan", memory.plan!!)
                    Sentry.captureException(ex)
                    Timber.e(ex)

                    handler.post {
                        domain.sendError("Erro desconhecido")
                        close()
                    }
                }

            }.reject {
                Timber.d("REJECT SAVE")

                // The conflict is tagged with the order keys so the domain can resolve it. Codes 1
                // and 2 are logged as a cancelled or a finished order, and any other conflict code
                // is only closed.
                if (it is MntConflictException) {
                    it.orderCode = memory.code
                    it.orderPlan = memory.plan

                    when (it.code) {
                        1 -> {
                            Timber.d("OS CANCELADA")

                            handler.post {
                                domain.resolveConflict(it)
                            }
                        }
                        2 -> {
                            Timber.d("OS FINALIZADA")

                            handler.post {
                                domain.resolveConflict(it)
                            }
                        }
                    }
                    // This is posted after resolveConflict, so the main looper closes the Realm
                    // only after the conflict callback has run.
                    handler.post { close() }
                } else {
                    // For other rejections, code 1 goes to saveError, code 2 writes the form
                    // locally without upload, and any other code shows the exception message.
                    when (it.code) {
                        1 -> {
                            Timber.d("RESPONSE")

                            handler.post {
                                domain.saveError(it)
                                close()
                            }
                        }

                        2 -> {
                            Timber.d("EXCEPTION")

                            handler.post {
                                persistChanges(false)
                            }
                        }

                        else -> {
                            Timber.d("BUSINESS")

                            handler.post {
                                domain.sendError(it.message)
                                close()
                            }
                        }
                    }
                }
            }.sendAsync()
        }
    }

    /**
     * Records an OrderPendingOperation that holds only the order code. It opens, commits and
     * closes its own Realm instance.
     */
    fun savePendingSyncOnUpdateFinish(orderCode: String) {
        Realm.getDefaultInstance().apply {
            beginTransaction()

            val opPendingSync = OrderPendingOperation()
            opPendingSync.orderCode = orderCode

            copyToRealm(listOf(opPendingSync))
            commitTransaction()

            close()
        }
    }

    /**
     * Decides whether a non-owned order stays on the device after sync, based on two preference
     * filters. With both filters on, either a labor or a speciality match keeps it. With one
     * filter on, only that check applies. With neither, it is always kept. A current user is
     * required whenever a filter is on.
     */
    private fun shouldKeepAfterSync(orderForm: InputListHolder): Boolean {
        val shared = AppPreferences.shared()
        val user = SessionService.currentUser()
        val thisUser = shared.onlyThisUserFilter
        val specOnly = shared.onlyUserSpecialtiesFilter

        return when {
            thisUser && specOnly -> {
                laborsContainsUser(user!!, orderForm.labors.values)
                || containsUserSpecialty(user, orderForm.specialities.values)
            }
            thisUser -> laborsContainsUser(user!!, orderForm.labors.values)
            specOnly -> containsUserSpecialty(user!!, orderForm.specialities.values)
            else -> true
        }
    }

    /**
     * A user without a worker code never matches. Otherwise it matches when any labor's item code
     * equals the worker code.
     */
    private fun laborsContainsUser(user: User, labors: Collection<LaborHolder>): Boolean {
        if (user.workerCode == null) return false

        return labors
            .map { it.item.code }
            .contains(user.workerCode)
    }

    /**
     * For example, speciality codes [A, B] and user specialties [B, C] intersect in {B}, so the
     * order is kept. A user with no specialties never matches.
     */
    private fun containsUserSpecialty(user: User, specialties: Collection<SpecialityHolder>): Boolean {
        if (user.specialties.isEmpty()) return false

        val codes = specialties.map { it.item.code }
        val intersect = codes.intersect(user.specialties)

        return intersect.isNotEmpty()
    }

    /**
     * Joins every entry of data's "message" array, one per line. A missing array or a malformed
     * entry throws JSONException or NullPointerException, which ends the loop and keeps the text
     * built so far. Any other exception is rethrown. An empty result means save shows no dialog.
     */
    internal fun getGeneratedActionsMessage(data: JSONObject): String {
        val builder = StringBuilder()

        try {
            val messages = data.getJSONArray("message")
            val count = messages.length()

            for (i in 0 until count) {
                val jsonObject = messages.getJSONObject(i)
                builder.append(getMessage(jsonObject)).append("\n")
            }
        } catch (ex: Exception) {
            if (ex !is NullPointerException && ex !is JSONException) {
                throw ex
            }
        }

        // The predicate trims every leading and trailing character up to the space character,
        // including newlines. For example, "Title\n- 001\n\n" becomes "Title\n- 001".
        return builder.toString().trim { it <= ' ' }
    }

    /**
     * Maps a known id to a title and to the item field to print. An unknown id yields an empty
     * string, so only a bare newline is appended by the caller.
     */
    private fun getMessage(msg: JSONObject): String {
        val builder = StringBuilder()

        // getString throws on a missing id rather than returning null; that exception is absorbed
        // by getGeneratedActionsMessage.
        msg.getString("id")?.also {
            val title: String
            val index: String

            when (it) {
                "serviceRequest" -> {
                    title = "Abertura de S.S:"
                    index = "code"
                }

                "serviceOrder" -> {
                    title = "Abertura de O.S.:"
                    index = "code"
                }

                "checklist" -> {
                    title = "Houve a necessidade de gerar Ordem(s) Preventiva(s)" +
                            " a partir da Resposta da Etapa, mas a manutenção possui mais de uma" +
                            " sequência cadastrada. A(s) Etapas que não serão incluídas/atualizadas são:"

                    index = "checklist"
                }

                else -> return ""
            }

            builder.append(title).append("\n")

            // Each item adds a "- " line with the field named by index. For example, id
            // "serviceOrder" with items [{"code":"001"}] gives the O.S. title followed by "- 001".
            msg.getJSONArray("items").apply {
                for (i in 0 until length()) {
                    getJSONObject(i).let {
                        builder.append("- ")
                            .append(it.getString(index))
                            .append("\n")
                    }
                }
            }

            return builder.toString()
        }

        return ""
    }

    /**
     * Checks the holders in order and returns the first failing message: equipment or location
     * first, then service. Returns null when both checks pass.
     */
    private fun findErrors(memory: ServiceOrderInMemoryVO, domain: IOrderDomain): String? {
        return if (memory.equipmentHolder == null && memory.locationHolder == null) {
            domain.context.getString(R.string.equipment_info_is_needed)
        } else if (memory.service == null) {
            domain.context.getString(R.string.service_info_is_needed)
        } else {
            null
        }
    }

    /**
     * Deleta a ordem e todas as entidades relacionadas.
     *
     */
    internal fun deletedRelatedEntities(plan: String, code: String, finishRequestRelated: Boolean) {
        // The order, its inputs and its checklists are removed in one transaction. The request
        // repository call runs while that transaction is still open, before the commit.
        val realm = Realm.getDefaultInstance()
        val repository = RequestOrderRepository()

        realm.beginTransaction()
        realm.where(ServiceOrder::class.java)
            .equalTo("plan", plan)
            .equalTo("code", code)
            .findAll().deleteAllFromRealm()

        realm.where(Input::class.java)
            .equalTo("plan", plan)
            .equalTo("order", code)
            .findAll().deleteAllFromRealm()

        realm.where(Checklist::class.java)
            .equalTo("plan", plan)
            .equalTo("order", code)
            .findAll().deleteAllFromRealm()

        // A solicitação será apenas finalizada.
        if (finishRequestRelated) {
            repository.finishByOrder(code)

        } else {
            repository.deleteByOrder(code)
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * The order must exist, because !! throws otherwise. The bookmark is read before close, since
     * a managed object cannot be read after its Realm is closed.
     */
    override fun isFavorite(domain: IOrderDomain, plan: String, order: String): Boolean {
        with (Realm.getDefaultInstance()) {
            val bookmark = where(ServiceOrder::class.java)
                .equalTo("plan", plan)
                .equalTo("code", order)
                .findFirst()!!
                .bookmark

            close()

            return bookmark
        }
    }

    /**
     * Flips the bookmark inside a transaction, so calling it twice restores the original value.
     * The order must exist.
     */
    override fun toggleFavorite(domain: IOrderDomain, plan: String, order: String) {
        with (Realm.getDefaultInstance()) {
            beginTransaction()

            val serviceOrder = where(ServiceOrder::class.java)
                .equalTo("plan", plan)
                .equalTo("code", order)
                .findFirst()!!

            serviceOrder.bookmark = !serviceOrder.bookmark

            commitTransaction()
            close()
        }
    }

    /**
     * With force, the cancel is only stored locally. Otherwise it is sent with CancelSender. On
     * success, the local order, its inputs, its checklists and the related request are deleted
     * (the request is not finished), and then afterCancel(true) is called.
     */
    override fun cancel(domain: IOrderDomain, plan: String, order: String, reason: String?, force: Boolean) {
        val handler = Handler(Looper.getMainLooper())

        // Marks the order as cancelled locally with localState "C", the reason and isLocal true,
        // so a later sync can send it. It then reports afterCancel(false) after the Realm is
        // closed.
        val saveOffline = fun() {
            with (Realm.getDefaultInstance()) {
                val serviceOrder = where(ServiceOrder::class.java)
                    .equalTo("plan", plan)
                    .equalTo("code", order)
                    .findFirst()!!

                // The order is looked up before the transaction begins and must exist. Only the
                // first RequestOrder linked to the order is flagged canceled, and none being found
                // is allowed.
                beginTransaction()

                serviceOrder.localState = "C"
                serviceOrder.cancellationReason = reason
                serviceOrder.isLocal = true

                where(RequestOrder::class.java)
                    .equalTo("orderCode", order)
                    .findFirst()?.apply {
                        canceled = true
                    }

                commitTransaction()
                close()

                domain.afterCancel(false)
            }
        }

        if (force) {
            saveOffline()
            return
        }

        // The order keys and the reason are handed to CancelSender before sendAsync starts the
        // request.
        CancelSender.withContext(domain.context)
            .inOrder(plan, order)
            .because(reason)
            .resolve {
                handler.post {
                    deletedRelatedEntities(plan, order, false)
                    domain.afterCancel(true)
                }

            }.reject {
                Timber.d("REJECT CANCEL ${it.message}")

                // The whole rejection is handled on the main looper. Conflict callbacks are posted
                // once more, so they run one loop pass later.
                handler.post {
                    if (it is MntConflictException) {
                        it.orderCode = order
                        it.orderPlan = plan

                        when (it.code) {
                            1 -> {
                                Timber.d("OS CANCELADA")

                                handler.post {
                                    domain.resolveConflict(it)
                                }
                            }
                            2 -> {
                                Timber.d("OS FINALIZADA")

                                handler.post {
                                    domain.resolveConflict(it)
                                }
                            }
                        }
                    } else {
                        // Code 1 goes to cancellationError, code 2 falls back to the offline
                        // cancel, and any other code shows the message.
                        when (it.code) {
                            1 ->
                                domain.cancellationError(it)

                            2 -> saveOffline()

                            else ->
                                domain.sendError(it.message)
                        }
                    }
                }

            }.sendAsync()
    }

    /**
     * A forced finish is stored locally and reported at once. Otherwise FinishSender sends the
     * real dates, counters, observation and fault. On success the local entities are deleted, with
     * the related request finished rather than deleted, and handleFinish may then ask about
     * finishing the request.
     */
    override fun finish(
        domain: IOrderDomain,
        memory: ServiceOrderInMemoryVO,
        realStartDate: DateTimeHolder?,
        realEndDate: DateTimeHolder?,
        realInitialStopDate: DateTimeHolder?,
        realFinalStopDate: DateTimeHolder?,
        observation: String?,
        fault: String?,
        force: Boolean
    ) {
        val handler = Handler(Looper.getMainLooper())

        // This is the offline finish: localState "F" and isLocal true. Unlike save, a missing
        // service or observation is stored as an empty string, and the expected dates are
        // converted from the date-time holders. A stop date not given is not stored.
        val saveOffline = fun() {
            with(Realm.getDefaultInstance()) {
                beginTransaction()

                // Unlike save, the order must already be stored under memory's keys; a missing
                // order throws instead of being created.
                val order = where(ServiceOrder::class.java)
                    .equalTo("plan", memory.plan)
                    .equalTo("code", memory.code)
                    .findFirst()!!
                    .apply {
                        this.realInitialDate = Transformer.toProtheusDate(realStartDate?.toCalendar()?.time)
                        this.realFinalDate = Transformer.toProtheusDate(realEndDate?.toCalendar()?.time)
                        // Unlike save, a null stop date here clears the stored value.
                        this.realStopInitialDate = realInitialStopDate?.let { Transformer.toProtheusDateTimeHolder(it) }
                        this.realStopFinalDate = realFinalStopDate?.let { Transformer.toProtheusDateTimeHolder(it) }

                        val counters = memory.counters
                            .filterNotNull()
                            .map { h -> copyToRealm(OrderCounter.fromHolder(h)) }

                        this.setCounters(counters)

                        this.finalizationObservation = observation
                        this.fault = fault
                        this.localState = "F"
                        this.isLocal = true

                        val type = memory.type ?: if (memory.maintenance?.code != null) "P" else "C"

                        this.sequence = if (type == "P") memory.maintenance!!.code!! else "0"

                        // With equipment, the stored location flag and cost center are left as
                        // they were. A location holder sets location true.
                        if (memory.equipmentHolder != null) {
                            this.equipment = memory.equipmentHolder!!.code

                        } else {
                            this.equipment = memory.locationHolder!!.code
                            this.location = true
                        }

                        this.service = if (memory.service != null) {
                            memory.service!!.code
                        } else {
                            ""
                        }

                        this.observation = if (memory.observation != null) {
                            memory.observation!!
                        } else {
                            ""
                        }

                        this.type = type

                        this.expectedInitialDate = Transformer
                            .toProtheusDateTimeHolder(memory.initialDate)

                        this.expectedFinalDate = Transformer
                            .toProtheusDateTimeHolder(memory.finalDate)
                    }

                // Empty strings stand in for missing keys, and a checklist worker is only set when
                // present.
                memory.checklist?.let {
                    where(Checklist::class.java)
                        .equalTo("plan", memory.plan)
                        .equalTo("order", memory.code)
                        .findAll().deleteAllFromRealm()

                    it.forEach {
                        Checklist().apply {
                            this.order = memory.code ?: ""
                            this.plan = memory.plan ?: ""
                            this.task = it.task.code!!
                            this.code = it.step.code!!
                            it.worker?.let {
                                this.worker = it.code
                            }
                        }.also { checklist ->
                            copyToRealm(checklist)
                        }
                    }
                }

                // Inputs are replaced just as in save, but each holder builds its own Input
                // through toInput, and occurrences are not handled here.
                memory.inputs?.let {
                    where(Input::class.java)
                        .equalTo("plan", memory.plan)
                        .equalTo("order", memory.code)
                        .findAll().deleteAllFromRealm()

                    for (holder in it.products.values) {
                        copyToRealm(holder.toInput(memory.plan!!, memory.code!!))
                    }

                    for (holder in it.labors.values) {
                        copyToRealm(holder.toInput(memory.plan!!, memory.code!!))
                    }

                    for (holder in it.thirdParts.values) {
                        copyToRealm(holder.toInput(memory.plan!!, memory.code!!))
                    }

                    for (holder in it.specialities.values) {
                        copyToRealm(holder.toInput(memory.plan!!, memory.code!!))
                    }

                    for (holder in it.tools.values) {
                        copyToRealm(holder.toInput(memory.plan!!, memory.code!!))
                    }
                }

                commitTransaction()
                close()
            }
        }

        // A forced finish reports afterFinish(false) directly and never asks about the related
        // request.
        if (force) {
            saveOffline()
            domain.afterFinish(false)
            return
        }

        // The online path requires both real dates; a null start or end throws at the !! before
        // anything is sent.
        FinishSender.withContext(domain.context)
            .inOrder(memory.plan!!, memory.code!!)
            .withCounterHolders(memory.counters.filterNotNull())
            .withDate(realStartDate!!, realEndDate!!)
            .withStopDate(realInitialStopDate, realFinalStopDate)
            .withObservation(observation)
            .withFault(fault)
            .withJSON(memory)
            .resolve {
                handler.post {
                    // Passing true finishes the related request instead of deleting it.
                    deletedRelatedEntities(memory.plan!!, memory.code!!, true)
                    handleFinish(true, domain, memory)
                }
            }
            .reject {
                Timber.e(it)

                // Code 1 goes to finalizationError, code 2 finishes offline, and any other code
                // shows the message. Conflicts are tagged and resolved as in cancel.
                handler.post {
                    if (it is MntConflictException) {
                        it.orderCode = memory.code
                        it.orderPlan = memory.plan

                        when (it.code) {
                            1 -> {
                                Timber.d("OS CANCELADA")
                                handler.post { domain.resolveConflict(it) }
                            }

                            2 -> {
                                Timber.d("OS FINALIZADA")
                                handler.post { domain.resolveConflict(it) }
                            }
                        }
                    } else {
                        when (it.code) {
                            1 ->
                                domain.finalizationError(it)

                            // The offline fallback still goes through handleFinish(false), so the
                            // question about the request can still be asked.
                            2 -> {
                                saveOffline()
                                handleFinish(false, domain, memory)
                            }

                            else ->
                                domain.sendError(it.message)
                        }
                    }
                }
            }
            .sendAsync()
    }

    /**
     * Looks up the request linked to the order and either asks the domain whether to finish it or
     * reports afterFinish. The asking path requires memory.finalDate.
     */
    internal fun handleFinish(didFinishOnline: Boolean, domain: IOrderDomain, memory: ServiceOrderInMemoryVO) {
        val realm = Realm.getDefaultInstance()
        val req = RequestByRelatedOrder(memory.plan!!, memory.code!!).fetchResult(realm)

        if (shouldAskToFinishRequest(req?.serviceRequest)) {
            domain.showFinishRelatedRequestQuestion(didFinishOnline, req!!.localId, memory.finalDate!!)

        } else {
            domain.afterFinish(didFinishOnline)
        }
        
        realm.close()
    }

    /**
     * All three must hold: a linked request code, the FINISH_SS permission, and no other
     * unfinished orders for that request.
     */
    private fun shouldAskToFinishRequest(requestCode: String?): Boolean =
        requestCode != null
            && SessionService.hasPermission(PortalTreePermission.FINISH_SS)
            && !hasPendingOrders(requestCode)

    private fun hasPendingOrders(requestCode: String): Boolean {
        with (Realm.getDefaultInstance()) {
            val pending = where(RequestOrder::class.java)
                .equalTo("serviceRequest", requestCode)
                .equalTo("finished", false)
                .count()

            close()

            // One unfinished row is tolerated. For example, a count of 1 means nothing is pending,
            // while a count of 2 means orders are pending and no question is asked.
            return pending > 1L
        }
    }

    companion object {

        /**
         * Moves pictures from "LOCAL.<old>" to the bare new code in one transaction; the new
         * serviceId carries no "LOCAL." prefix.
         */
        fun updateOrderCodeForPictures(oldOrderCode: String, newOrderCode: String) {
            with(Realm.getDefaultInstance()) {
                beginTransaction()

                val pictures = where(ServicePicture::class.java)
                    .equalTo("serviceId", "LOCAL.$oldOrderCode")
                    .findAll()

                // The loop ends only because each renamed picture no longer matches the query and
                // drops out of the live results inside the transaction.
                while (pictures.isNotEmpty()) {
                    pictures[0]!!.serviceId = newOrderCode
                }

                commitTransaction()
                close()
            }
        }

    }

}
