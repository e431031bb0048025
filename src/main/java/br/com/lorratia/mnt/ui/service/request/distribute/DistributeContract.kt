/*
 * Defines the two-way contract for the distribute screen. The View exposes setters for titles and
 * field values, per-field required and valid error toggles, alerts, progress feedback, screen
 * closing and event tracking. The Presenter receives the user's picks, text edits and save
 * command. In DistributeActivity, onStart runs at the end of onCreate, after the input listeners
 * are wired.
 */
package br.com.lorratia.mnt.ui.service.request.distribute

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.ServiceType

interface DistributeContract {

    interface View : BaseView<Presenter> {
        fun setTitles(title: String, subtitle: String?)
        fun setExecutor(name: Executor)
        fun showExecutorRequired()
        fun setServiceType(serviceTypeName: String)
        fun showServiceTypeRequired()
        fun showServiceTypeValid()
        fun setTelephoneExtension(telephoneExtension: String?)
        fun showDescriptionRequired()
        fun showDescriptionValid()
        fun setServiceDescription(description: String)
        /**
         * Callers may omit the error; DistributeActivity then shows a generic unknown-error
         * message.
         */
        fun showSaveErrorMessage(error: String? = null)
        fun showDistributing()
        fun closeScreen()
        fun showRequestNotFound()
        fun registerTrackerEvent(event: TrackerEvent)
    }

    interface Presenter : BasePresenter<View> {
        fun onPriorityPicked(priority: Int)
        fun onServiceTypeSelected(serviceType: ServiceType)
        fun onExecutorPicked(executor: Executor)
        fun onDescriptionChange(newDescription: String)
        fun onTelephoneExtensionChange(newExtension: String)
        fun onSave()
        /**
         * requestLocalId is required, while description, service type id and extension are null
         * when the intent did not carry them.
         */
        fun onStart(
            view: View,
            requestLocalId: String,
            serviceDescription: String?,
            serviceTypeId: String?,
            telephoneExtension: String?
        )

        fun onRequestNotFoundOk()
    }
}
