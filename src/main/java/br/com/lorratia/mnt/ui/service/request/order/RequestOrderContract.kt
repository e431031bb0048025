/*
 * Defines the view and presenter pair for the screen that turns a service request into an order.
 * The presenter gets onStart with a request local id, then one callback for each field the user
 * picks or edits, and finally onSave. The view provides display calls for each field, pickers for
 * sequence and service, loaders, save results and one error call for each required field. It also
 * extends CounterFieldsValidatorView, so it must implement that interface's members as well.
 */
package br.com.lorratia.mnt.ui.service.request.order

import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidatorView
import java.util.Calendar

interface RequestOrderContract {

    /**
     * Besides the members listed here, an implementation must satisfy BaseView and
     * CounterFieldsValidatorView.
     */
    interface View : BaseView<Presenter>, CounterFieldsValidatorView {

        fun showEquipment(equipment: EquipmentHolder?)
        fun showLocation(location: LocationHolder?)
        /**
         * The two filter updates take the picked equipment or location, and either one may be
         * null.
         */
        fun updateServicePickerFilter(equipment: EquipmentHolder?)
        fun updateServicePickerFilterLocation(location: LocationHolder?)
        fun hideSequencePicker()
        fun showSequencePicker()
        /**
         * Takes an equipment code and a service code, unlike showSequencePicker, which takes no
         * arguments.
         */
        fun showSequencePickerAndPick(equipmentCode: String, serviceCode: String)

        fun disallowServiceType(type: ServiceType)

        fun showCostCenter(costCenter: CostCenter?)
        fun showWorkCenter(workCenter: WorkCenter?)
        /**
         * The first argument names the work center's own cost center and the second names the cost
         * center being compared.
         */
        fun showInvalidWorkCenter(workCenterCostCenterName: String, costCenterName: String)
        fun showDescription(description: String)
        fun showOriginDate(date: Calendar)
        fun showEstimateHour(date: Calendar)
        fun showFirstCounterHour(counterHour: Calendar)
        fun showSecondCounterHour(counterHour: Calendar)
        fun clearSequencePicker()
        fun clearServicePicker()
        fun showSendingLoader()
        fun hideCurrentLoader()
        fun showSaveSuccess()
        fun showSaveOffline()
        /**
         * The error model defaults to null, so callers may report a failure without a server
         * response body.
         */
        fun showSaveError(errorModel: ResponseError? = null)
        fun showRequestDataLoadError()
        fun closeScreen()
        fun showOriginDateRequired()
        fun showFutureHourError()
        fun showEquipmentRequired()
        fun showEstimateHourRequired()
        fun showCostCenterRequired()
        fun showFirstCounterHourRequired()
        fun showSecondCounterHourRequired()
        fun showServiceTypeRequired()
        fun removeWorkCenter()

        fun showSequenceRequired()

    }

    interface Presenter : BasePresenter<View> {

        /**
         * The request is identified by its local id, as on the finish screen.
         */
        fun onStart(view: View, requestLocalId: String)
        fun onEquipmentPicked(equipment: EquipmentHolder)
        fun onLocationPicked(location: LocationHolder)
        fun onSequencePicked(newSequence: MaintenanceSequencePair)
        fun onOrderServicePicked(serviceType: ServiceHolder)
        fun onOrderCostCenterPicked(costCenter: CostCenter)
        fun onOrderWorkCenterPicked(workCenter: WorkCenter)
        fun onServiceDescriptionChange(newDescription: String)
        fun onOriginDateChange(newDate: Calendar)
        fun onEstimateHourChange(newHour: Calendar)
        fun onFirstCounterHourChange(newHour: Calendar)
        fun onSecondCounterHourChange(newHour: Calendar)
        /**
         * Counter values arrive as Int, while counter hours arrive as Calendar through the two
         * calls above.
         */
        fun onFirstCounterValueChange(newValue: Int)
        fun onSecondCounterValueChange(newValue: Int)

        /**
         * Takes no arguments, so the fields must first reach the presenter through the change
         * callbacks above.
         */
        fun onSave()

    }

}
