/*
 * Presenter for the screen that finalizes a service order: it holds the order's start and end
 * dates, the real stop interval, up to two counter readings, a fault and an observation, and
 * reports warnings through the view. onStart must run first, because it sets the view and seeds
 * dates and counter holders from the in-memory order. The change handlers then update that state.
 * The counter holders live in the shared OrderCounterValidator, so changing the end date re-stamps
 * them. onSave checks the fields in a fixed order and, if all pass, hands everything to the view's
 * save process.
 */
package br.com.lorratia.mnt.ui.service.order.finalization

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.InputHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.findInputDone
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterFieldsView
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterValidator
import java.util.Calendar

class FinalizationPresenter : FinalizationContract.Presenter {

    override var view: FinalizationContract.View? = null
        set(value) {
            field = value
            // The view must implement OrderCounterFieldsView or be null; any other view makes this
            // cast throw. Setting the view also gives the validator the same view.
            orderCounterValidator.view = field as OrderCounterFieldsView?
        }

    private val orderCounterValidator = OrderCounterValidator()

    /**
     * These dates survive repeated onStart calls, so a value the user already chose is shown
     * instead of being reloaded from the inputs.
     */
    private var currentStartDate: DateTimeHolder? = null
    private var currentEndDate: DateTimeHolder? = null
    private var realInitialStopDate: DateTimeHolder? = null
    private var realFinalStopDate: DateTimeHolder? = null
    private var currentFault: Fault? = null

    private var observation = ""
    private var hasInputDone: InputHolder? = null
    private lateinit var firstCounterHour: Calendar
    private lateinit var secondCounterHour: Calendar
    /**
     * Last counter values typed by the user, kept so that a holder created later by an hour change
     * starts with that value instead of 0.
     */
    private var firstValueConter: Int = 0
    private var secondValueConter: Int = 0
    private var isCorrective: Boolean = false


    override fun onStart(view: FinalizationContract.View, memory: ServiceOrderInMemoryVO) {
        this.view = view

        // Only type "C" counts as corrective, which is the only case where onSave can demand a
        // fault.
        isCorrective = memory.type == "C"

        // The real stop dates are always replaced with the order's values, unlike the start and
        // end dates.
        realInitialStopDate = memory.realStopInitialDate
        realFinalStopDate = memory.realStopFinalDate
        // Start and end dates are only derived from inputs when findInputDone returns an item,
        // because loadStartDate and loadEndDate call first() and throw on an empty result.
        val hasInput = findInputDone(memory.inputs) != null
        if (currentStartDate != null) {
            view.showStartDate(currentStartDate!!)
        } else memory.inputs?.let {
            if (hasInput) {
                loadStartDate(it)
            }
        }
        if (currentEndDate != null) {
            view.showEndDate(currentEndDate!!)
        } else memory.inputs?.let {
            if (hasInput) {
                loadEndDate(it)
            }
        }
        if (realInitialStopDate != null) {
            view.showRealInitialStopDate(realInitialStopDate!!)
        }
        if (realFinalStopDate != null) {
            view.showRealFinalStopDate(realFinalStopDate!!)
        }
        // Once a done input has been found, later calls skip the search and just disable the dates
        // again.
        if (hasInputDone != null) {
            view.disableOrderDates()
        } else memory.inputs?.let {
            disableDatesWhenInputDoneFound(it)
        }
        // Counter slots 0 and 1 each get a holder only when the equipment has that counter and an
        // end date is known. A holder that already exists is kept; a new one starts at value 0 and
        // is stamped with the end date's date and time.
        memory.equipmentHolder?.let { equipment ->
            equipment.counters.getOrNull(0)?.let {
                // Without an end date no counter holder is created here; onEndDateChanged stamps
                // existing holders later but does not create them.
                currentEndDate?.let { endDate ->
                    this.firstCounterHour = endDate.toCalendar()
                    orderCounterValidator.firstCounter = orderCounterValidator.firstCounter ?:
                        OrderCounterHolder(
                            value = 0,
                            date = Transformer.toProtheusDate(firstCounterHour.time),
                            time = Transformer.convertToSimpleTime(firstCounterHour.time)
                        )
                    val firstCounter = orderCounterValidator.firstCounter!!
                    view.showFirstCounter(firstCounter)
                }
            }
            equipment.counters.getOrNull(1)?.let {
                currentEndDate?.let { endDate ->
                    this.secondCounterHour = endDate.toCalendar()
                    orderCounterValidator.secondCounter = orderCounterValidator.secondCounter ?:
                        OrderCounterHolder(
                            value = 0,
                            date = Transformer.toProtheusDate(secondCounterHour.time),
                            time = Transformer.convertToSimpleTime(secondCounterHour.time)
                        )
                    val secondCounter = orderCounterValidator.secondCounter!!
                    view.showSecondCounter(secondCounter)
                }
            }
        }
    }

    override fun onStartDateChanged(newDate: Calendar) {
        // This is evaluated before the new start is stored, so the ordering check runs only when
        // both dates existed beforehand. The first start picked never triggers the start-after-end
        // warning.
        val hasCurrentDate = currentStartDate != null && currentEndDate != null
        currentStartDate = DateTimeHolder.fromCalendar(newDate)
        view?.showStartDate(currentStartDate!!)
        // The start is stored and shown even when a warning follows. For example, start 10:00 and
        // end 09:00 shows start-after-end; otherwise a start after the current time shows its own
        // warning, and otherwise the end-date warning is hidden.
        if (hasCurrentDate && currentStartDate!! > currentEndDate!!) {
            view?.showStartDateAfterEndDate()
        }

        else if (currentStartDate!!.toCalendar() > Calendar.getInstance()) {
            view?.showStartDateAfterCurrentTime()
        } else {
            view?.hideEndDateFault()
        }

    }

    override fun finishOrderCounterControllerInitial(counters: Int) {
        // The argument is the number of counters. 1 or 2 replaces the holders with value 0 stamped
        // with the current date and time, discarding any earlier value; any other number does
        // nothing.
        when (counters) {
            1 -> {
                val initialCounter = Calendar.getInstance()
                orderCounterValidator.firstCounter =
                    OrderCounterHolder(
                        value = 0,
                        date = Transformer.toProtheusDate(initialCounter.time),
                        time = Transformer.convertToSimpleTime(initialCounter.time)
                    )
            }
            2 -> {
                val initialCounter = Calendar.getInstance()
                orderCounterValidator.firstCounter =
                    OrderCounterHolder(
                        value = 0,
                        date = Transformer.toProtheusDate(initialCounter.time),
                        time = Transformer.convertToSimpleTime(initialCounter.time)
                    )
                orderCounterValidator.secondCounter =
                    OrderCounterHolder(
                        value = 0,
                        date = Transformer.toProtheusDate(initialCounter.time),
                        time = Transformer.convertToSimpleTime(initialCounter.time)
                    )
            }
        }


    }


    override fun onEndDateChanged(newDate: Calendar) {

        // A future end date is rejected outright: nothing is stored and the counters are left
        // unchanged.
        if(newDate > Calendar.getInstance()) {
            view?.showFinishDateAfterCurrentTime()
        } else {
            // Requires a start date to be set. An end date before or equal to the start is still
            // stored below; only the warning differs.
            if (newDate > currentStartDate!!.toCalendar()) {
                view?.hideStartDateFault()
            } else {
                view?.showFinishDateBeforeStartDate()
            }
            currentEndDate = DateTimeHolder.fromCalendar(newDate)
            view?.showEndDate(currentEndDate!!)
            // Each existing counter holder gets the new end date as its reading date and time,
            // overwriting any hour the user picked earlier.
            orderCounterValidator.firstCounter?.let {
                this.firstCounterHour = currentEndDate!!.toCalendar()
                orderCounterValidator.firstCounter!!.date = Transformer.toProtheusDate(firstCounterHour.time)
                orderCounterValidator.firstCounter!!.time =Transformer.convertToSimpleTime(firstCounterHour.time)
                view?.showFirstCounter(orderCounterValidator.firstCounter!!)
            }
            orderCounterValidator.secondCounter?.let {
                this.secondCounterHour = currentEndDate!!.toCalendar()
                orderCounterValidator.secondCounter!!.date = Transformer.toProtheusDate(secondCounterHour.time)
                orderCounterValidator.secondCounter!!.time =Transformer.convertToSimpleTime(secondCounterHour.time)
                view?.showSecondCounter(orderCounterValidator.secondCounter!!)
            }
        }

    }

    override fun onFirstCounterHourChange(newHour: Calendar) {
        // Requires an end date. The future-hour check applies only when the end date falls on the
        // same day of the year as today; on any other day, any hour is accepted.
        if (currentEndDate!!.toCalendar().get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && newHour > Calendar.getInstance()) {
            view?.showFirstCounterHourAfterCurrentTime()
        } else {
            firstCounterHour = newHour
            if (orderCounterValidator.firstCounter != null) {
                orderCounterValidator.firstCounter?.date = Transformer.toProtheusDate(firstCounterHour.time)
                orderCounterValidator.firstCounter?.time =
                    Transformer.convertToSimpleTime(firstCounterHour.time)
            } else {
                // With no holder yet, one is created carrying the last value typed for this
                // counter.
                orderCounterValidator.firstCounter =
                    OrderCounterHolder(
                        value = firstValueConter,
                        date = Transformer.toProtheusDate(firstCounterHour.time),
                        time = Transformer.convertToSimpleTime(firstCounterHour.time)
                    )
            }
        }
    }

    override fun onSecondCounterHourChange(newHour: Calendar) {
        // Same rule as the first counter: the hour is only checked against the current time when
        // the end date's day of the year equals today's.
        if ((currentEndDate!!.toCalendar().get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && newHour > Calendar.getInstance())) {
            view?.showSecondCounterHourAfterCurrentTime()
        } else {
            secondCounterHour = newHour
            if (orderCounterValidator.secondCounter != null) {
                orderCounterValidator.secondCounter?.date = Transformer.toProtheusDate(secondCounterHour.time)
                orderCounterValidator.secondCounter?.time = Transformer.convertToSimpleTime(
                    secondCounterHour.time
                )
            } else {
                orderCounterValidator.secondCounter =
                    OrderCounterHolder(
                        value = secondValueConter,
                        date = Transformer.toProtheusDate(secondCounterHour.time),
                        time = Transformer.convertToSimpleTime(secondCounterHour.time)
                    )
            }
        }
    }

    override fun onObservationChange(text: String) {
        this.observation = text
    }

    override fun onSelectFault(newFault: Fault) {
        currentFault = newFault
        view?.showFault(newFault)
    }

    override fun onShowFaultPicker() {
        view?.showFaultPicker()
    }

    override fun onFirstCounterValueChange(value: Int) {
        // The validator is updated first; the local copy only matters if an hour change later has
        // to create a new holder.
        this.orderCounterValidator.onFirstCounterValueChange(value)
        firstValueConter = value
    }

    override fun onSecondCounterValueChange(value: Int) {
        this.orderCounterValidator.onSecondCounterValueChange(value)
        secondValueConter = value
    }

    override fun onSave() {
        // The checks run in this order and stop at the first failure, so only one date warning is
        // shown per save attempt.
        if (currentStartDate == null) {
            view?.showFailureOnInitialDate()
            return
        }
        if (currentEndDate == null) {
            view?.showFailureOnFinalDate()
            return
        }
        // The real stop dates are optional, but only as a pair: exactly one of them set is
        // rejected.
        if (realFinalStopDate != null && realInitialStopDate == null) {
            view?.showFaultRealInitialStopDate()
            return
        }
        if (realInitialStopDate != null && realFinalStopDate == null) {
            view?.showFaultRealFinalStopDate()
            return
        }

        // These keys tell the view which fields to mark as valid after the checks above pass.
        view?.showFieldIsOk("startDate")
        view?.showFieldIsOk("endDate")
        view?.showFieldIsOk("realStartStop")
        view?.showFieldIsOk("realEndStop")

        // Requires a view; the view's own field validation decides whether saving continues.
        if (view!!.validateFields()) {
            // A fault is mandatory only for corrective orders when the current branch has failure
            // control enabled.
            val controlFailure = SessionService.currentBranch().failureControl
            if (isCorrective && controlFailure && currentFault == null) {
                view?.showFaultRequired()
                return
            }
            view?.let {
                it.showSaveProcess(
                    startDate = currentStartDate!!,
                    endDate = currentEndDate!!,
                    realInitialStopDate = realInitialStopDate,
                    realFinalStopDate = realFinalStopDate,
                    observation = observation,
                    fault = currentFault?.code,
                    counters = arrayListOf(
                        orderCounterValidator.firstCounter,
                        orderCounterValidator.secondCounter
                    )
                )
            }
        }
    }

    private fun loadStartDate(inputs: InputListHolder) {
        // The earliest start date among done inputs of all four kinds. Products have no start
        // date, so their single date is used, and the ascending sort puts the earliest first. For
        // example, a labor starting at 08:00 and a product dated 07:30 give 07:30.
        currentStartDate = (inputs.products + inputs.labors + inputs.thirdParts + inputs.tools)
            .values
            .asSequence()
            .filter {
                when (it) {
                    is LaborHolder -> it.isDone && it.startDate != null
                    is ThirdPartHolder -> it.isDone && it.startDate != null
                    is ToolHolder -> it.isDone && it.startDate != null
                    is ProductHolder -> it.isDone && it.date != null
                    else -> false
                }
            }
            .map {
                when (it) {
                    is LaborHolder -> it.startDate!!
                    is ThirdPartHolder -> it.startDate!!
                    is ToolHolder -> it.startDate!!
                    is ProductHolder -> it.date!!
                    else -> DateTimeHolder()
                }
            }
            .sorted()
            .first()
        view?.showStartDate(currentStartDate!!)
    }

    private fun loadEndDate(inputs: InputListHolder) {
        // Mirrors loadStartDate but takes the latest end date via the descending sort. Products
        // again contribute their single date, so a product dated after every labor end becomes the
        // order's end.
        currentEndDate = (inputs.products + inputs.labors + inputs.thirdParts + inputs.tools)
            .values
            .asSequence()
            .filter {
                when (it) {
                    is LaborHolder -> it.isDone && it.endDate != null
                    is ThirdPartHolder -> it.isDone && it.endDate != null
                    is ToolHolder -> it.isDone && it.endDate != null
                    is ProductHolder -> it.isDone && it.date != null
                    else -> false
                }
            }
            .map {
                when (it) {
                    is LaborHolder -> it.endDate!!
                    is ThirdPartHolder -> it.endDate!!
                    is ToolHolder -> it.endDate!!
                    is ProductHolder -> it.date!!
                    else -> DateTimeHolder()
                }
            }
            .sortedDescending()
            .first()
        view?.showEndDate(currentEndDate!!)
    }

    /**
     * Unlike the date loaders, products are ignored here: only a done labor, third-party or tool
     * input locks the order dates.
     */
    fun disableDatesWhenInputDoneFound(inputs: InputListHolder) {
        hasInputDone = (inputs.labors + inputs.thirdParts + inputs.tools)
            .values
            .firstOrNull {
                when (it) {
                    is LaborHolder -> it.isDone
                    is ThirdPartHolder -> it.isDone
                    is ToolHolder -> it.isDone
                    else -> false
                }
            }

        // The found item is kept in hasInputDone, so onStart can disable the dates later without
        // searching again.
        hasInputDone?.let { view?.disableOrderDates() }
    }

    override fun onInitialStopDateChanged(newDate: Calendar) {
        realInitialStopDate = DateTimeHolder.fromCalendar(newDate)
        view?.showRealInitialStopDate(realInitialStopDate!!)
        // The new date is always stored and shown. The warning is skipped only when a final stop
        // exists and this date is not after it; with no final stop yet, the warning always
        // appears. For example, initial 14:00 with final 13:00 warns.
        if(realFinalStopDate != null && realInitialStopDate!! <= realFinalStopDate!!) {
            return
        }
        view?.showRealInitialStopDateAfterStopDate()
    }

    override fun onFinalStopDateChanged(newDate: Calendar) {
        realFinalStopDate = DateTimeHolder.fromCalendar(newDate)
        view?.showRealFinalStopDate(realFinalStopDate!!)
        // Symmetric to the initial stop: the warning is shown unless an initial stop exists and
        // this date is equal to or after it.
        if(realInitialStopDate != null && realFinalStopDate!! >= realInitialStopDate!!) {
            return
        }
        view?.showRealFinalStopDateBeforeInitialStopDate()
    }

}
