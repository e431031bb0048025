/*
 * Defines the contract between the request detail screen and its presenter: View lists display,
 * navigation and message calls, and Presenter lists the user and page events it reacts to. Each
 * side refers to the other only through these nested interfaces, which the base types bind to each
 * other. Request data reaches the View as a ServiceRequestVO, orders as a stream, and allowed
 * actions as an ActionPermissions value.
 */
package br.com.lorratia.mnt.ui.service.request.view

import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.components.fields.MoodInput
import io.reactivex.Observable

interface RequestViewContract {

    /**
     * The passive side of the contract: every method here is a command to render, navigate or
     * report, and none returns a value.
     */
    interface View : BaseView<Presenter> {

        fun showQuestionnaireData(model: ServiceRequestVO)

        fun showTitles(title: String, subtitle: String?)
        /**
         * Takes the same flags type as showInformationData, so one ActionPermissions value can
         * drive both the buttons and the information page.
         */
        fun showAllowedActionButtons(actionPermissions: ActionPermissions)
        fun showInformationData(model: ServiceRequestVO, permissions: ActionPermissions,
                                telephoneExtension: String?, serviceDescription: String?)

        fun showRequestImageData(model: ServiceRequestVO)
        fun showRequestDocData(model: ServiceRequestVO)
        /**
         * The order list arrives as an Observable that may be null, so implementations must handle
         * having no source; the two flags control multiple orders and adding new ones.
         */
        fun showRequestOrdersData(ordersSource: Observable<List<RequestOrder>>?, allowMultipleOrders: Boolean,
                                  allowOrderInclusion: Boolean)

        fun setServiceTypeField(type: ServiceType)

        fun openOrderViewScreen(order: ServiceOrder, mode: ViewMode)
        fun openOrderIncludeScreen(requestLocalId: String)

        fun hideCurrentLoader()

        fun closeScreen()

        fun showRequestNotFound()

        fun showUploadLoader()

        /**
         * errorModel defaults to null, so a failure can be reported with only the order id when no
         * ResponseError is available; showDeleteError follows the same rule.
         */
        fun showSaveError(orderId: String, errorModel: ResponseError? = null)

        fun registerTrackEvent(event: TrackerEvent)

        fun showCannotFinishWithPendingOrders()

        fun showCannotFinishWithPendingDistribute()

        fun showFeedbackPages()

        fun requireFeedbackNeedRate()

        fun requireFeedbackTimeRate()

        fun showServiceTypeDialog()

        fun showSendingFeedback(requestId: String)

        fun showFeedbackSendError(requestId: String)

        fun showCannotOpenPendingOrder()

        fun showCannotOpenCanceledOrder()

        fun showCannotOpenFinishedOrder()

        fun openFinishScreen(requestLocalId: String)

        /**
         * serviceDescription, telephoneExtension and serviceTypeId are all nullable, so the
         * distribute screen must accept a request with any of them unset.
         */
        fun openDistributeScreen(requestLocalId: String, serviceDescription: String?, telephoneExtension: String?,
                                 serviceTypeId: String?)

        fun confirmDelete()

        fun showDeleting(requestLocalId: String)

        fun showDeleteError(errorModel: ResponseError? = null)

        fun showUndoDeletionError()

        fun showSendingChanges(requestId: String)

        fun showOrderNotFoundLocally()

        fun showDescriptionRequired()

        fun showDescriptionValid()

        fun showUndoFinishError()

        fun showUndoDeletionSuccess()

        fun showUndoFinishSuccess()

        fun showRemovedPages()

        fun showFinishedPages()

        fun showDistributedPages()

        fun showInAnalysisPages()
    }

    /**
     * The active side of the contract: each method is an entry point for a user or page event, and
     * outcomes are reported back through View calls.
     */
    interface Presenter : BasePresenter<View> {

        /**
         * The view parameter is nullable, so implementations must cope with a setup call that has
         * no view, alongside the local request id to load.
         */
        fun onReadyToSetup(view: View?, localRequestId: String)

        fun onRequestDocsPageReady()

        fun onInformationPageReady()

        fun onRequestOrdersPageReady()

        fun onRequestImagesPageReady()

        fun onQuestionnairePageReady()

        fun onSave()

        fun onRequestNotFoundOk()

        fun onCreateOrderClick()

        fun onServiceDescriptionChanged(newDescription: String)

        fun onTelephoneExtensionChanged(newExtension: String)

        fun onFeedbackNeedDescriptionChanges(newDescription: String)

        fun onFeedbackTimeDescriptionChanges(newDescription: String)

        /**
         * Need and time feedback each have a text callback and a MoodInput.Mood rating callback,
         * matching requireFeedbackNeedRate and requireFeedbackTimeRate on the View.
         */
        fun onFeedbackNeedRateChange(newRate: MoodInput.Mood)

        fun onFeedbackTimeRateChange(newRate: MoodInput.Mood)

        fun onFeedbackSend()

        fun onServiceTypeInputClick()

        fun onServiceTypeSelected(type: ServiceType)

        fun onOrderClick(requestOrder: RequestOrder)

        fun onExecuteMainAction()

        fun onExecutorPicked(executor: Executor)

        fun onDistribute()

        fun onUndoFinalization()

        fun onUndoDeletion()

        fun onFinish()

        fun onDelete()

        /**
         * Priority arrives as a plain Int; the signature sets no range, so any limits must be
         * checked by the implementation.
         */
        fun onPriorityPicked(priority: Int)

        fun onDeleteConfirm()
    }

}
