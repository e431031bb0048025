/*
 * Shows one service request on a view and turns the user's actions into local database writes plus
 * scheduled pending sync tasks. onReadyToSetup loads the request and its related data through
 * doSetup, then pushes titles, situation pages and allowed actions to the view. After that,
 * listenForSyncId waits for the server number to appear and reruns setup. Edits from the view are
 * held in presenter fields until onSave or onFeedbackSend validates them and writes them into the
 * request. The situation code decides which fields apply and which task is scheduled. model is set
 * only by doSetup, so every handler that reads it needs a successful setup first.
 */
package br.com.lorratia.mnt.ui.service.request.view

import br.com.lorratia.mnt.api.webservice.model.request.RequestUpdateModel
import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderById
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.asRequestOrder
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestFeedbackPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestRemovePendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.edit.RequestEditDistributedPendingTask
import br.com.lorratia.mnt.sync.wendy.tasks.request.edit.RequestEditInAnalysisPendingTask
import br.com.lorratia.mnt.ui.components.fields.MoodInput
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.sentry.Sentry
import timber.log.Timber

/**
 * Reads and writes requests through requestRepository, and looks up full orders through
 * serviceOrderRepository only when a request order is opened.
 */
class RequestViewPresenter(
    private val requestRepository: ServiceRequestsRepository,
    private val serviceOrderRepository: RequestOrderRepository
): RequestViewContract.Presenter {

    companion object {
        /**
         * Key of the Sentry extra that carries the local request id, so errors captured later on
         * this screen are tagged with it.
         */
        private const val SS_ID_TAG = "ss_id"
    }

    /**
     * Set by doSetup and read by position when destructured: 1 request, 2 equipment, 3 location, 5
     * service type, 7 request orders. Reading it before setup succeeds throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: ServiceRequestVO

    //--------------------------------------------------------------------------------
    // Attrs from user input
    //--------------------------------------------------------------------------------
    private var description: String? = null
    /**
     * These four are seeded from the stored request in doSetup and then overwritten by view
     * callbacks; createUpdateModel compares them with the stored values.
     */
    private var telephoneExtension: String? = null
    private var priority: Int? = null
    private var executor: String? = null

    /**
     * Null and UNKNOWN both end up as null, so invalidateFeedbackFields treats an unpicked mood as
     * missing; onFeedbackNeedRateChange(UNKNOWN) clears a previous pick.
     */
    private var feedbackNeedRate: MoodInput.Mood? = null
        set(value) { field = if(value == null || value == MoodInput.Mood.UNKNOWN) null else value}

    /**
     * Blank text is kept as null, so a description of "   " is saved as null.
     */
    private var feedbackNeedDescription: String? = null
        set(value) { field = if(value.isNullOrBlank()) null else value }

    private var feedbackTimeRate: MoodInput.Mood? = null
        set(value) { field = if(value == null || value == MoodInput.Mood.UNKNOWN) null else value}
    private var feedbackTimeDescription: String? = null
        set(value) { field = if(value.isNullOrBlank()) null else value }
    //--------------------------------------------------------------------------------

    private var localRequestId: String? = null

    /**
     * Kept so listenForSyncId can dispose a previous listener before it starts another one when
     * setup reruns.
     */
    private var syncIdSubscription: Disposable? = null

    /**
     * All view calls go through ?., so with no view attached the handlers still change data but
     * show nothing.
     */
    override var view: RequestViewContract.View? = null

    //----------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------
    private fun doSetup(localRequestId: String) {
        // Order matters: model is loaded before the input fields are seeded, and those fields are
        // seeded before anything is shown. Rerunning this method discards unsaved edits.
        this.localRequestId = localRequestId
        // Tags later Sentry reports with this request's local id.
        Sentry.setExtra(SS_ID_TAG, localRequestId)

        // Executor and request orders are not fetched for situation "A"; orders are also skipped
        // while the request awaits distribute sync. A missing request surfaces as the
        // EntityNotFoundException caught in onReadyToSetup.
        model = requestRepository.findRequestDataByLocalId(localRequestId) { request ->
            fetchEquipment = true
            fetchLocation = true
            fetchCostCenter = false
            fetchServiceType = true
            fetchExecutor = request.situation != "A"
            fetchRequestOrders = shouldFetchOrders(request)
        }

        val (request, equipment, location) = model

        telephoneExtension = request.telephoneExtension
        description = request.description

        this.priority = request.priority
        this.executor = request.executor

        // The title prefers the server number and falls back to the local id. The subtitle uses
        // the equipment name, else the location name, else null.
        view?.showTitles(
            request.serviceRequest ?: request.localId,
            equipment?.name ?: location?.name
        )

        applyViewRulesForSituation(request)

        //-------------------------------------------------------------------------------------------
        // Apply action permissions
        //-------------------------------------------------------------------------------------------
        val permissions = makeActionPermissions()

        // The same permissions are computed again in onInformationPageReady, so both views reflect
        // the current model.
        view?.showAllowedActionButtons(permissions)
        //-------------------------------------------------------------------------------------------

    }

    /**
     * Disposes any earlier listener. If the request already has a server number, it returns
     * without listening. Otherwise it watches changesets of the request, and on the first one
     * carrying a serviceRequest it reruns doSetup and disposes itself.
     */
    private fun listenForSyncId() {
        syncIdSubscription?.dispose()

        if(model.request.serviceRequest != null)
            return

        // Declared before assignment so both callbacks can dispose the same subscription they
        // belong to.
        var subscription:Disposable? = null

        subscription = model.request.asChangesetObservable<ServiceRequest>().map { it.`object` }
            .filter { request -> request.serviceRequest != null }
            .subscribe({

                // Setup is skipped once the view is gone; the subscription is disposed either way.
                if(view != null)
                    doSetup(it.localId)

                subscription?.dispose()
            }, {
                Timber.e(it, "Error on observer")
                subscription?.dispose()
            })

        syncIdSubscription = subscription
    }

    /**
     * Entry point for the screen. The view is stored first so doSetup can draw on it, and
     * listenForSyncId runs last because it reads the loaded model. When the request is missing,
     * the view shows not-found and no listener starts.
     */
    override fun onReadyToSetup(view: RequestViewContract.View?, localRequestId: String) {
        try {
            this.view = view
            this.doSetup(localRequestId)

            this.listenForSyncId()
        } catch (e: EntityNotFoundException) {
            Timber.d("Entity with id  ${localRequestId} not found, user came from notification?")

            view?.showRequestNotFound()
        }
    }
    /**
     * True only outside situation "A" and when no distribute sync is pending; the same rule gates
     * the executor fetch except for the pending flag.
     */
    private fun shouldFetchOrders(request: ServiceRequest) = request.situation != "A" && !request.isAwaitingDistributeSync
    //----------------------------------------------------------------------------------//

    //-------------------------------------------------------------------------------------------
    // Delete Request Logic
    //-------------------------------------------------------------------------------------------
    override fun onDelete() {
        // Only asks for confirmation; the removal itself happens in onDeleteConfirm.
        view?.confirmDelete()
    }

    /**
     * Marks the request locally as removed and awaiting delete sync, schedules
     * RequestRemovePendingTask, and closes the screen. Any Throwable is sent to Sentry and shown
     * as a delete error, and the screen stays open.
     */
    override fun onDeleteConfirm() {
        try {
            val (request) = model

            requestRepository.insertOrUpdate {
                // apply mutates the loaded request inside insertOrUpdate, so model already holds
                // the new state afterwards.
                request.apply {
                    isAwaitingDeleteSync = true
                    situation = "R"
                }
            }

            RequestRemovePendingTask(request.localId).schedule()

            view?.registerTrackEvent(TrackerEvent.DELETED_SERVICE_REQUEST)
            view?.showDeleting(request.serviceRequest ?: request.localId)
            view?.closeScreen()
        } catch (e: Throwable) {
            Sentry.captureException(e)

            Timber.e(e, "Error trying to delete request")
            view?.showDeleteError()
        }
    }
    //-------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------
    // Finish request and feed back logic
    //-------------------------------------------------------------------------------------------
    private fun onFinishRequest() {
        // The seventh component holds the request orders, which is null when doSetup did not fetch
        // them.
        val (request, _, _, _, _, _, requestOrds) = model
        var anyOpenSituations = listOf("L", "P")

        // The value is true when at least one order is in "L" or "P" and is neither finished nor
        // canceled. For orders [P unfinished, F] it is true and finishing is blocked; a null list
        // gives false.
        val allOrdersFinished = requestOrds?.any {
            anyOpenSituations.contains(it.situation) && !it.finished && !it.canceled
        } ?: false

        // A pending distribute sync is checked before the orders, so it wins when both apply.
        when {
            request.isAwaitingDistributeSync -> {
                view?.showCannotFinishWithPendingDistribute()
            }
            allOrdersFinished -> {
                view?.showCannotFinishWithPendingOrders()
            }
            else -> {
                view?.openFinishScreen(model.request.localId)
            }
        }
    }

    /**
     * Situation "D" goes to the finish flow; every other situation, such as "E", sends feedback
     * instead.
     */
    override fun onFinish() {
        if(model.request.situation == "D")
            onFinishRequest()
        else
            onFeedbackSend()
    }

    /**
     * Only the description is validated, whatever the situation. createUpdateModel builds a model
     * only for "A" and "D", the same situations canSave allows. On any Throwable the loader is
     * hidden and a save error is shown with the server number or local id.
     */
    override fun onSave() {
        try {
            if(invalidateInAnalysisRequiredFields())
                return

            val (request,_,_,_,type) = model
            val updateModel = createUpdateModel(request, type)

            applyUpdates(updateModel!!)

            // Situation "A" schedules the in-analysis edit task; any other situation schedules the
            // distributed edit task.
            val pending = if (request.situation == "A")
                RequestEditInAnalysisPendingTask(request.localId)
            else
                RequestEditDistributedPendingTask(request.localId)

            pending.schedule()

            view?.showSendingChanges(request.serviceRequest ?: request.localId)
            view?.closeScreen()
        } catch (e: Throwable) {
            Timber.e(e, "Error trying to update order ${model.request.serviceRequest}")

            view?.hideCurrentLoader()
            view?.showSaveError(model.request.serviceRequest ?: model.request.localId)
        }
    }

    /**
     * Both mood ratings are required. The chosen moods are stored by enum ordinal, so reordering
     * MoodInput.Mood changes the values saved. On success it schedules RequestFeedbackPendingTask
     * and closes the screen.
     */
    override fun onFeedbackSend() {
        val (request) = model

        try {
            if(invalidateFeedbackFields())
                return

            requestRepository.insertOrUpdate {
                request.apply {
                    isAwaitingFeedbackSync = true

                    // Non-null here because invalidateFeedbackFields returns true when either
                    // rating is null, and that makes this method return first.
                    needFeedback = feedbackNeedRate!!.ordinal
                    needDescription = feedbackNeedDescription

                    onTimeService = feedbackTimeRate!!.ordinal
                    onTimeDescription = feedbackTimeDescription
                }
            }

            RequestFeedbackPendingTask(request.localId).schedule()

            view?.registerTrackEvent(TrackerEvent.SENT_REQUEST_FEEDBACK)
            view?.showSendingFeedback(request.serviceRequest!!)
            view?.closeScreen()
        } catch (e: Throwable) {
            Sentry.captureException(e)

            Timber.e(e, "Error trying to send feedback for order ${model.request.serviceRequest}")
            view?.showFeedbackSendError(request.serviceRequest!!)
        }
    }
    //-------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------
    // Edit data and reflect changes to UI
    //-------------------------------------------------------------------------------------------
    private fun invalidateInAnalysisRequiredFields(): Boolean {
        // Returns true when a field is invalid, after telling the view which one.
        if(description.isNullOrBlank()) {
            view?.showDescriptionRequired()
            return true
        }

        return false
    }

    /**
     * Both checks always run, so the view can flag both missing ratings at once. Returns true if
     * either is missing.
     */
    private fun invalidateFeedbackFields(): Boolean {

        var anyInvalid = false

        if(feedbackNeedRate == null) {
            view?.requireFeedbackNeedRate()
            anyInvalid = true
        }

        if(feedbackTimeRate == null) {
            view?.requireFeedbackTimeRate()
            anyInvalid = true
        }

        return anyInvalid
    }

    /**
     * Only changed values are sent. In "A", an unchanged description becomes null, while
     * telephoneExtension is always sent, with null turned into "". In "D", priority 2 changed to 3
     * gives "3", and an unchanged priority gives null. Other situations return null.
     */
    fun createUpdateModel(request: ServiceRequest, serviceType: ServiceType?): RequestUpdateModel? {
        return when(request.situation) {
            "A" -> {
                RequestUpdateModel(
                    description = description.takeIf { it != request.description },
                    serviceType = serviceType?.serviceType.takeIf { it != request.serviceType },
                    telephoneExtension = telephoneExtension.orEmpty()
                )
            }
            "D" -> {
                RequestUpdateModel(
                    executor = executor.takeIf { it != request.executor },
                    priority = priority?.takeIf { it != request.priority }?.toString()
                )
            }
            else -> null
        }
    }

    /**
     * The parameter shadows the field, so the request is taken from this.model. Null update fields
     * leave stored values untouched, and the matching awaiting-edit-sync flag is set inside the
     * same transaction.
     */
    private fun applyUpdates(model: RequestUpdateModel) {
        val (request) = this.model

        requestRepository.executeTransaction {
            when (request.situation) {
                "A" -> {
                    model.description?.let {
                        request.description = it
                    }

                    // Never null for situation "A", because createUpdateModel uses orEmpty, so the
                    // extension is always written.
                    model.telephoneExtension?.let {
                        request.telephoneExtension = it
                    }

                    model.serviceType?.let {
                        request.serviceType = it
                    }

                    request.isAwaitingCreationEditSync = true
                }
                "D" -> {
                    model.executor?.let {
                        request.executor = it
                    }

                    model.priority?.let {
                        // Priority came from Int.toString in createUpdateModel, so it parses back
                        // to the same number.
                        request.priority = it.toInt()
                    }

                    request.isAwaitingDistributeEditSync = true
                }
            }
        }
    }

    /**
     * A blank description is still stored; onSave rejects it later, so only non-blank input clears
     * the error state here.
     */
    override fun onServiceDescriptionChanged(newDescription: String) {
        description = newDescription

        if(!newDescription.isBlank())
            view?.showDescriptionValid()
    }

    override fun onTelephoneExtensionChanged(newExtension: String) {
        this.telephoneExtension = newExtension
    }

    /**
     * The selection is written directly into model rather than into a presenter field; onSave and
     * onDistribute read it back as component 5.
     */
    override fun onServiceTypeSelected(type: ServiceType) {
        model.serviceType = type
        view?.setServiceTypeField(type)
    }

    override fun onServiceTypeInputClick() {
        view?.showServiceTypeDialog()
    }

    override fun onPriorityPicked(priority: Int) {
        this.priority = priority
    }

    override fun onExecutorPicked(executor: Executor) {
        this.executor = executor.executor
    }

    override fun onFeedbackNeedDescriptionChanges(newDescription: String) {
        feedbackNeedDescription = newDescription
    }

    override fun onFeedbackTimeDescriptionChanges(newDescription: String) {
        feedbackTimeDescription = newDescription
    }

    override fun onFeedbackNeedRateChange(newRate: MoodInput.Mood) {
        feedbackNeedRate = newRate
    }

    override fun onFeedbackTimeRateChange(newRate: MoodInput.Mood) {
        feedbackTimeRate = newRate
    }

    //-------------------------------------------------------------------------------------------
    // Display rules based on data we have
    //-------------------------------------------------------------------------------------------
    private fun applyViewRulesForSituation(request: ServiceRequest) {
        // A situation outside these five codes leaves the page set unchanged.
        when (request.situation) {
            "D" -> view?.showDistributedPages()
            "A" -> view?.showInAnalysisPages()
            "F" -> view?.showFinishedPages()
            "E" -> view?.showFeedbackPages()
            "R" -> view?.showRemovedPages()
        }
    }
    //-------------------------------------------------------------------------------------------

    override fun onOrderClick(requestOrder: RequestOrder) {
        // Canceled wins over pending, and pending wins over finished. A "P" order with finished
        // set shows the pending message. Only orders that pass all checks are looked up locally by
        // order code and plan.
        val isOrderFinished = requestOrder.situation == "F"
        val isOrderPending = requestOrder.situation == "P"
        val isOrderCanceled = requestOrder.situation == "C"

        if(isOrderCanceled || isOrderFinished || requestOrder.finished || isOrderPending) {
            when {
                isOrderCanceled -> {
                    view?.showCannotOpenCanceledOrder()
                }
                isOrderPending -> {
                    view?.showCannotOpenPendingOrder()
                }
                else -> {
                    view?.showCannotOpenFinishedOrder()
                }
            }
        } else {
            val order = serviceOrderRepository.query(OrderById(requestOrder.orderCode, requestOrder.plan))

            if (order != null) {
                view?.openOrderViewScreen(order, ViewMode.Edit)
            } else {
                view?.showOrderNotFoundLocally()
            }
        }
    }

    override fun onRequestNotFoundOk() {
        view?.closeScreen()
    }

    override fun onCreateOrderClick() {
        // Passes the local id so the new order is created for this request.
        view?.openOrderIncludeScreen(model.request.localId)
    }

    //-------------------------------------------------------------------------------------------
    // Tab pages data sources
    //-------------------------------------------------------------------------------------------
    override fun onInformationPageReady() {
        // Sends the presenter's in-progress description and extension, not the stored ones, so the
        // page shows unsaved edits.
        view?.showInformationData(
            model,
            makeActionPermissions(),
            telephoneExtension,
            description
        )
    }

    override fun onQuestionnairePageReady() {
        view?.showQuestionnaireData(model)
    }

    private fun getLocalOrderOrKeepOriginal(realm: Realm, requestOrder: RequestOrder): RequestOrder {
        // Uses the locally stored order mapped into a RequestOrder when one exists, and otherwise
        // returns the given one unchanged.
        return OrderById(requestOrder.orderCode, requestOrder.plan).fetchResult(realm)
                ?.asRequestOrder(realm, requestOrder) ?: requestOrder
    }

    /**
     * When request orders were not fetched, requestOrders stays null and the view gets null. The
     * view also receives the branch's multipleOrders flag and whether the user holds
     * GENERATE_SS_OS.
     */
    override fun onRequestOrdersPageReady() {
        var requestOrders:Observable<List<RequestOrder>>? = null

        model.requestOrders?.asChangesetObservable()?.let {
            requestOrders = it.map {
                // A default Realm is opened for each changeset emission and closed once that
                // emission's orders are mapped.
                val defaultRealm = Realm.getDefaultInstance()

                val mappedOrders = it.collection.map {
                    getLocalOrderOrKeepOriginal(defaultRealm, it)
                }

                defaultRealm.close()

                mappedOrders
            }
        }

        view?.showRequestOrdersData(
            requestOrders,
            SessionService.currentBranch().multipleOrders,
            SessionService.hasPermission(PortalTreePermission.GENERATE_SS_OS)
        )
    }

    override fun onRequestImagesPageReady() {
        view?.showRequestImageData(model)
    }

    override fun onRequestDocsPageReady() {
        view?.showRequestDocData(model)
    }
    //-------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------
    // Undo deletion and finish request process
    //-------------------------------------------------------------------------------------------
    override fun onUndoDeletion() {
        // Puts the request back into "A" and clears the delete flag. Setup then reruns whether the
        // write succeeded or not, so the screen shows the stored state.
        try {
            requestRepository.insertOrUpdate {
                model.request.apply {
                    isAwaitingDeleteSync = false
                    situation = "A"
                }
            }

            view?.showUndoDeletionSuccess()
        } catch (e: Throwable) {
            view?.showUndoDeletionError()
        }

        onReadyToSetup(this.view, model.request.localId)
    }

    /**
     * Puts the request back into "D" and clears the finish flag, then reruns setup the same way as
     * onUndoDeletion.
     */
    override fun onUndoFinalization() {
        try {
            requestRepository.insertOrUpdate {
                model.request.apply {
                    isAwaitingFinishSync = false
                    situation = "D"
                }
            }

            view?.showUndoFinishSuccess()
        } catch (e: Throwable) {
            view?.showUndoFinishError()
        }

        onReadyToSetup(this.view, model.request.localId)
    }
    //-------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------
    // Distribute and finish logic
    //-------------------------------------------------------------------------------------------
    override fun onExecuteMainAction() {
        // Situation "D" finishes and "A" distributes; any other situation does nothing.
        when(model.request.situation) {
            "D" -> onFinish()
            "A" -> onDistribute()
        }
    }

    override fun onDistribute() {
        val (request, _, _, _, serviceType) = model

        // A blank description is passed as null, while the extension is passed as typed.
        view?.openDistributeScreen(
            request.localId,
            description.takeIf { ! it.isNullOrBlank() },
            telephoneExtension,
            serviceType?.serviceType
        )
    }

    //-------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------
    // View configuration business rules
    //-------------------------------------------------------------------------------------------
    fun canFinish(
        service: SessionService,
        request: ServiceRequest
    ): Boolean {
        // Situation "E" can always be finished, as feedback. Otherwise FINISH_SS is needed and the
        // request must be in "D" or awaiting distribute sync.
        return request.situation == "E" ||
                (service.hasPermission(PortalTreePermission.FINISH_SS) && (request.isAwaitingDistributeSync || request.situation == "D"))
    }

    /**
     * True while a removal is pending sync or already in "R".
     */
    fun canUndoRemove(request: ServiceRequest) = request.isAwaitingDeleteSync || request.situation == "R"

    fun canUndoFinalization(request: ServiceRequest) = request.isAwaitingFinishSync || request.situation == "F"

    /**
     * Only requests in "A" can be removed, and only when the current branch's requester code
     * matches the request's.
     */
    fun canRemove(
        service: SessionService,
        request: ServiceRequest) =
        request.situation == "A" &&
                service.currentBranch().requesterCode == request.requesterCode

    fun canDistribute(
        service: SessionService,
        request: ServiceRequest) =
        request.situation == "A" &&
                service.hasPermission(PortalTreePermission.DISTRIBUTE_SS)

    /**
     * A request in "D" with no orders and no finish sync pending can be saved by its own
     * requester, or by any user with EDIT_SERVICE_REQUEST.
     */
    fun canSave(
        service: SessionService,
        requestOrders: List<RequestOrder>,
        request: ServiceRequest): Boolean {

        val isInAnalysis = request.situation == "A"
        val isDistributed = request.situation == "D"
        val requesterCode = service.currentBranch().requesterCode

        // Only requests without orders can be edited; other requesters need the edit permission
        return !request.isAwaitingFinishSync && requestOrders.isEmpty() && (isInAnalysis || isDistributed)
                && (requesterCode == request.requesterCode
                || service.hasPermission(PortalTreePermission.EDIT_SERVICE_REQUEST))
    }

    /**
     * Arguments follow ActionPermissions' positional order. Unfetched orders count as an empty
     * list, so canSave treats them as none.
     */
    private fun makeActionPermissions(): ActionPermissions {
        val (request, _, _, _, _, _, requestOrds) = model

        return ActionPermissions(
            canFinish(
                SessionService,
                request),
            canUndoRemove(request),
            canUndoFinalization(request),
            canRemove(
                SessionService,
                request),
            canDistribute(
                SessionService,
                request),
            canSave(
                SessionService,
                requestOrds ?: listOf(),
                request)
        )
    }
    //-------------------------------------------------------------------------------------------

}
