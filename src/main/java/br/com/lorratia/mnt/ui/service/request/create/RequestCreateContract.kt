/*
 * Defines the MVP contract for the service request creation screen. The View shows the form
 * fields, the service type dialog, the loaders, the save outcomes and the tracker events. The
 * Presenter receives the form events: picks, counter and description edits, and the save action.
 * The View also extends CounterFieldsValidatorView, so the presenter can hand the same view to its
 * counter validator.
 */
package br.com.lorratia.mnt.ui.service.request.create

import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidatorView

interface RequestCreateContract {
    interface View : BaseView<Presenter>, CounterFieldsValidatorView {
        fun showSaveError(error: ResponseError)
        fun openRequestViewScreen(request: ServiceRequest)
        fun showSaveOffline()
        /**
         * grabFocus picks whether the description field also takes focus; the presenter passes
         * true on a rejected save and false while the user types.
         */
        fun showRequiredDescription(grabFocus: Boolean = false)
        fun showSaveErrorMessage(message: String? = null)
        fun showUploadLoader()
        fun hideUploadLoader()
        fun showSaveSuccess(newRequestId: String)
        fun showCostCenter(costCenter: CostCenter?)
        fun showServiceTypeDialog()
        fun setServiceTypeField(selectedServiceType: ServiceType?)
        fun setEquipmentField(equipment: EquipmentHolder)
        fun setLocationField(location: LocationHolder)
        /**
         * Called after validation rejects a save, so the save menu can be tapped again.
         */
        fun allowNewMenuClicks()
        fun registerTrackerEvent(event: TrackerEvent)
    }

    interface Presenter : BasePresenter<RequestCreateContract.View> {
        /**
         * Both values come straight from the form and may be null; a null or blank description
         * stops the save before anything is stored.
         */
        fun onSave(description: String?, telephoneExtension: String?)
        fun onFirstCounterValueChange(newValue: Int)
        fun onSecondCounterValueChange(newValue: Int)
        fun onRequestCostCenterPicked(costCenter: CostCenter)
        fun onServiceTypeInputClick()
        fun onServiceTypeSelected(type: ServiceType?)
        fun onEquipmentSelected(equipment: EquipmentHolder)
        fun onLocationSelected(location: LocationHolder)
        fun onDescriptionValueChange(text: CharSequence?)
    }
}
