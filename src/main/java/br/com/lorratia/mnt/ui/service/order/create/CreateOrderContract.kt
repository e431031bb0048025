/*
 * Defines the contract between the screen that creates or edits a service order and its presenter.
 * The view forwards each user choice through a Presenter callback. The presenter answers with View
 * calls that show, hide, clear or disable pickers, report missing fields, or return the finished
 * order through finishWithResult. onStart must come first, because it attaches the view and may
 * replay a saved order before any other callback runs.
 */
package br.com.lorratia.mnt.ui.service.order.create

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterFieldsView

import java.util.Calendar

interface CreateOrderContract {
    /**
     * Counter field methods the presenter calls, such as showFirstCounter, hideFirstCounter and
     * hideBothCounters, are not declared here and come from the inherited interfaces.
     */
    interface View : BaseView<Presenter>, OrderCounterFieldsView {

        fun showServiceType(service: ServiceHolder)
        fun showEquipment(equipment: EquipmentHolder?)


        fun hideOrderServicePicker()
        fun showOrderServicePicker()
        fun clearServicePicker()



        fun updateServicePickerFilterLocation(location: LocationHolder?)
        fun updateServicePickerFilter(equipment: EquipmentHolder?)
        /**
         * The presenter calls this when service type "P" is picked, passing the equipment code, or
         * the location code when no equipment is set. The no-argument overload is used when a
         * re-attached view must show a picker that already has a sequence.
         */
        fun showSequencePicker(equipmentCode: String, serviceCode: String)
        fun showSequencePicker()
        fun hideSequencePicker()

        fun showSequence(sequence: MaintenanceSequencePair)
        fun showFirstCounterHour(counterHour: Calendar)
        fun showSecondCounterHour(counterHour: Calendar)
        fun showFirstCounterHourRequired()
        fun showSecondCounterHourRequired()
        fun clearSequencePicker()
        fun showDescription(description: String)
        fun showRealStopDate(date: DateTimeHolder?)
        fun showRealStopDatePicker()
        fun hideRealStopDatePicker()
        fun showSequenceRequired()
        /**
         * The presenter calls this only after checking that equipment or location is set, that a
         * service is set, and that a sequence is set for service type "P". counters always holds
         * two entries, and either may be null.
         */
        fun finishWithResult(equipmentHolder: EquipmentHolder?, locationHolder: LocationHolder?, service: ServiceHolder, counters: List<OrderCounterHolder?>, observation: String?, sequence: MaintenanceSequencePair?, realStopInitialDate: DateTimeHolder?, isLocation: Boolean?)
        fun showEquipmentRequired()
        fun showServiceTypeRequired()

        fun showOrderDataLoadError()

        fun disallowServiceType(type: ServiceType)

        /**
         * These disable methods are called only when editing an existing order whose plan is not
         * "LOCAL".
         */
        fun disableSequencePicker()
        fun disableEquipmentPicker()
        fun disableOrderServicePicker()
        fun disableCounters()

        fun closeScreen()

        fun showLocation(location: LocationHolder?)

        fun showOrderCode(code: String)
    }

    interface Presenter : BasePresenter<View> {
        fun onEquipmentPicked(equipment: EquipmentHolder)
        fun onLocationPicked(location: LocationHolder)
        fun onOrderServicePicked(serviceType: ServiceHolder)
        fun onFirstCounterValueChange(newValue: Int)
        fun onSecondCounterValueChange(newValue: Int)
        fun onSequencePicked(newSequence: MaintenanceSequencePair)
        fun onFirstCounterHourChange(newHour: Calendar)
        fun onSecondCounterHourChange(newHour: Calendar)
        fun onServiceDescriptionChange(newDescription: String)
        fun onRealStopDateChanged(newDate: Calendar)
        fun onNextPressed()
        fun onStart(view: View, memory: ServiceOrderInMemoryVO, isCreateMode: Boolean)
    }
}
