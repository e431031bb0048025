/*
 * Defines the presenter and view pair for finishing a service order. The view reports each field
 * edit to the presenter: dates, stop dates, two counters' hours and values, observation and fault.
 * The presenter answers with show, hide and disable calls for values and rule failures. onStart
 * hands over the view and the in-memory order. A save ends in showSaveProcess with the collected
 * values, where the stop dates and the fault may be null.
 */
package br.com.lorratia.mnt.ui.service.order.finalization

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterFieldsView
import java.util.Calendar

interface FinalizationContract {

    interface Presenter : BasePresenter<View> {

        /**
         * The view arrives here along with the order; each of the other callbacks carries one
         * field edit.
         */
        fun onStart(view: View, memory: ServiceOrderInMemoryVO)

        fun onStartDateChanged(newDate: Calendar)

        fun onEndDateChanged(newDate: Calendar)

        fun onInitialStopDateChanged(newDate: Calendar)

        fun onFinalStopDateChanged(newDate: Calendar)

        /**
         * Each counter's hour and value come through separate callbacks, the hour as a Calendar
         * and the value as an Int.
         */
        fun onFirstCounterHourChange(newHour: Calendar)

        fun onSecondCounterHourChange(newHour: Calendar)

        fun onFirstCounterValueChange(value: Int)

        fun onSecondCounterValueChange(value: Int)

        fun onObservationChange(text: String)

        fun onSelectFault(newFault: Fault)

        /**
         * Carries no data; the picked item comes back through onSelectFault.
         */
        fun onShowFaultPicker()

        fun onSave()

        /**
         * counters is the number of counters the equipment asks for when finishing an order.
         */
        fun finishOrderCounterControllerInitial(counters: Int)
    }

    /**
     * The counter rows come from OrderCounterFieldsView, which the presenter's counter validator
     * drives.
     */
    interface View : BaseView<Presenter>, OrderCounterFieldsView {

        /**
         * Date display calls take a DateTimeHolder, while the matching change callbacks on the
         * presenter take a Calendar.
         */
        fun showStartDate(date: DateTimeHolder)

        fun showEndDate(date: DateTimeHolder)

        fun showRealInitialStopDate(date: DateTimeHolder)

        fun showRealFinalStopDate(date: DateTimeHolder)

        fun disableOrderDates()

        fun showObservationText(text: String)

        fun openStartDatePicker()

        fun openEndDatePicker()

        /**
         * Each rule failure has its own parameterless call per field and rule, so the method
         * called decides what is shown.
         */
        fun showFinishDateAfterCurrentTime()

        fun showStartDateAfterCurrentTime()

        fun showFinishDateBeforeStartDate()

        fun showStartDateAfterEndDate()

        fun hideStartDateFault()

        fun hideEndDateFault()

        fun showFirstCounterHourAfterCurrentTime()

        fun showSecondCounterHourAfterCurrentTime()

        fun showFaultRealInitialStopDate()

        fun showRealInitialStopDateAfterStopDate()

        fun showRealFinalStopDateBeforeInitialStopDate()

        fun showFaultRealFinalStopDate()

        fun showFailureOnInitialDate()

        fun showFailureOnFinalDate()

        /**
         * field is one of "startDate", "endDate", "realStartStop" or "realEndStop".
         */
        fun showFieldIsOk(field: String)

        fun validateFields(): Boolean

        fun showFaultPicker()

        fun showFault(fault: Fault)

        /**
         * The fault leaves the screen in showSaveProcess as a String, not as a Fault.
         */
        fun showFaultRequired()

        /**
         * counters keeps one slot per counter; a slot is null when that counter was not filled.
         */
        fun showSaveProcess(
                startDate: DateTimeHolder,
                endDate: DateTimeHolder,
                realInitialStopDate: DateTimeHolder?,
                realFinalStopDate: DateTimeHolder?,
                observation: String,
                fault: String?,
                counters: ArrayList<OrderCounterHolder?>
        )
    }
}
