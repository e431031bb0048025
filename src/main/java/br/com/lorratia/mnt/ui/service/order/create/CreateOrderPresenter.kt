/*
 * Keeps the choices made on the create-or-edit order screen and turns view callbacks into view
 * updates. The equipment, location, service type and sequence fields cascade through their
 * setters: a new equipment or location resets the service type, which resets the sequence and
 * clears the pickers that depend on it. Counter values live in an OrderCounterValidator that
 * shares this presenter's view. onStart attaches the view and, on its first call only, replays a
 * saved order through the same callbacks a user would trigger. onNextPressed checks the required
 * choices and passes everything collected to finishWithResult.
 */
package br.com.lorratia.mnt.ui.service.order.create

import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterValidator

import java.util.Calendar

import timber.log.Timber

class CreateOrderPresenter : CreateOrderContract.Presenter {
    private val orderCounterValidator = OrderCounterValidator()

    /**
     * Each new view is handed to the validator too, so both keep talking to the same view when
     * onStart attaches a fresh one.
     */
    override var view: CreateOrderContract.View? = null
        set(value) {
            field = value
            orderCounterValidator.view = value
        }

    /**
     * The setter resets serviceType last, and that hides the service picker. Callers must
     * therefore show the picker again after assigning, as onEquipmentPicked and onLocationPicked
     * do.
     */
    private var equipmentHolder: EquipmentHolder? = null
        private set(value) {
            field = value
            orderCounterValidator.handleEquipmentChange(value)
            view?.updateServicePickerFilter(equipmentHolder)
            serviceType = null
        }

    private var locationHolder: LocationHolder? = null
        private set(value) {
            field = value
            orderCounterValidator.handleLocationChange()
            view?.updateServicePickerFilterLocation(locationHolder)
            serviceType = null
        }

    private var serviceType: ServiceHolder? = null
        private set(value) {
            field = value
            // The sequence is cleared on every assignment, not only on null, so choosing a
            // different service always discards the previous sequence.
            sequence = null
            if (value == null) {
                view?.clearServicePicker()
                view?.hideOrderServicePicker()
                view?.hideSequencePicker()
            }
        }

    private var sequence: MaintenanceSequencePair? = null
        private set(value) {
            field = value
            if (value == null) {
                view?.clearSequencePicker()
            }
        }

    /**
     * Null until the first pick, then false after an equipment pick and true after a location
     * pick. It follows the latest pick, so both holders can be set at once.
     */
    private var isLocation: Boolean? = null

    private var realStopInitialDate: DateTimeHolder? = null

    private var firstCounterHour: Calendar? = null
    private var secondCounterHour: Calendar? = null
    private var serviceDescription: String? = null

    private var hasCounterTime: Boolean = false

    /**
     * Separates the first onStart, which loads the saved order, from later calls, which only push
     * existing state to the view so earlier choices are kept.
     */
    private var alreadyStarted = false

    override fun onStart(view: CreateOrderContract.View, memory: ServiceOrderInMemoryVO, isCreateMode: Boolean) {
        this.view = view
        try {
            if (!alreadyStarted) {
                alreadyStarted = true
                if (memory.equipmentHolder != null || memory.locationHolder != null) {
                    loadMemory(memory, isCreateMode)

                }
            } else {
                restoreViewFields()
            }
            if (equipmentHolder == null) view.hideOrderServicePicker()
        } catch (e: Throwable) {
            Timber.wtf(e, "Woa dude, something went wrong")
            view.showOrderDataLoadError()
        }
    }

    /**
     * The replay order matters: the service is picked after the equipment or location, and the
     * sequence after the service, because each earlier setter clears what follows it.
     */
    private fun loadMemory(memory: ServiceOrderInMemoryVO, isCreateMode: Boolean) {
        memory.equipmentHolder?.let {
            this.view?.showEquipment(it)
            onEquipmentPicked(it)
        } ?: run {
            this.view?.showLocation(memory.locationHolder)
            onLocationPicked(memory.locationHolder!!)
        }

        this.view?.showServiceType(memory.service!!)
        onOrderServicePicked(memory.service!!)

        memory.maintenance?.let {
            val sequence = MaintenanceSequencePair(it.code!!, it.name!!)
            onSequencePicked(sequence)
            this.view?.showSequence(sequence)
        }

        memory.counters.getOrNull(0)?.let {
            orderCounterValidator.firstCounter = it
            this.view?.showFirstCounter(it)
        }

        memory.counters.getOrNull(1)?.let {
            orderCounterValidator.secondCounter = it
            this.view?.showSecondCounter(it)
        }

        this.view?.showDescription(memory.observation ?: "")

        // For example, editing an order whose plan is not "LOCAL" and whose service type is "P"
        // disables equipment, service, counters and sequence, then shows the order code. In create
        // mode, or with plan "LOCAL", nothing is locked.
        if (!isCreateMode && memory.plan != "LOCAL") {
            this.view?.disableEquipmentPicker()
            this.view?.disableOrderServicePicker()
            this.view?.disableCounters()

            if (memory.service!!.type == "P") {
                this.view?.disableSequencePicker()
            }
            this.view?.showOrderCode(memory.code!!)
        }

    }

    private fun restoreViewFields() {
        equipmentHolder?.let { view?.updateServicePickerFilter(it) }
        locationHolder?.let { view?.updateServicePickerFilterLocation(it) }
        sequence?.let { view?.showSequencePicker() }
    }

    override fun onEquipmentPicked(equipment: EquipmentHolder) {
        equipmentHolder = equipment
        isLocation = false
        this.view?.showOrderServicePicker()

        // Each counter the validator already holds gets the current time as its default hour,
        // which is also shown on the view.
        val firstCounterHour = if (orderCounterValidator.firstCounter != null) {
            Calendar.getInstance()?.also { this.view?.showFirstCounterHour(it) }
        } else null
        this.firstCounterHour = firstCounterHour

        val secondCounterHour = if (orderCounterValidator.secondCounter != null) {
            Calendar.getInstance()?.also {
                this.view?.showSecondCounterHour(it)
            }
        } else null
        this.secondCounterHour = secondCounterHour
    }

    override fun onLocationPicked(location: LocationHolder) {
        locationHolder = location
        isLocation = true
        this.view?.showOrderServicePicker()
        this.view?.hideFirstCounter()
        this.view?.hideSecondCounter()
    }

    override fun onOrderServicePicked(serviceType: ServiceHolder) {
        this.serviceType = serviceType
        if (serviceType.type == "C") {
            this.view?.showRealStopDatePicker()
        } else {
            this.view?.hideRealStopDatePicker()

        }
        when {
            // Type "P" with hasCounterTime set disables the sequence picker. Type "P" otherwise
            // opens the picker for the chosen item, and any other type clears and hides it.
            serviceType.type == "P" && hasCounterTime -> {
                this.view?.disableSequencePicker()
            }
            serviceType.type == "P" -> {
                // A location-only order looks its sequences up by the location's code.
                this.view?.showSequencePicker(equipmentHolder?.code ?: locationHolder!!.code, serviceType.code)
            }
            else -> {
                this.view?.clearSequencePicker()

                this.view?.hideSequencePicker()
            }
        }
    }

    override fun onFirstCounterValueChange(newValue: Int) {
        orderCounterValidator.onFirstCounterValueChange(newValue)
    }

    override fun onSecondCounterValueChange(newValue: Int) {
        orderCounterValidator.onSecondCounterValueChange(newValue)
    }

    override fun onFirstCounterHourChange(newHour: Calendar) {
        // Writes the new hour straight into the validator's first counter as separate date and
        // time values. The counter must already exist, or the !! throws.
        orderCounterValidator.firstCounter!!.apply {
            date = Transformer.toProtheusDate(newHour.time)
            time = Transformer.convertToSimpleTime(newHour.time)
        }
    }

    override fun onSecondCounterHourChange(newHour: Calendar) {
        orderCounterValidator.secondCounter!!.apply {
            date = Transformer.toProtheusDate(newHour.time)
            time = Transformer.convertToSimpleTime(newHour.time)
        }

    }

    override fun onServiceDescriptionChange(newDescription: String) {
        serviceDescription = newDescription
    }

    override fun onSequencePicked(newSequence: MaintenanceSequencePair) {
        sequence = newSequence
    }

    override fun onRealStopDateChanged(newDate: Calendar) {
        realStopInitialDate = DateTimeHolder.fromCalendar(newDate)
        this.view?.showRealStopDate(realStopInitialDate)
    }

    /**
     * The checks run in order, and the first failure shows its message and returns. For example, a
     * location with service type "P" and no sequence gets showSequenceRequired.
     */
    override fun onNextPressed() {
        if (equipmentHolder == null && locationHolder == null) {
            this.view?.showEquipmentRequired()
            return
        }

        if (serviceType == null) {
            this.view?.showServiceTypeRequired()
            return
        }

        if (serviceType?.type == "P" && sequence == null) {
            this.view?.showSequenceRequired()
            return
        }

        // The !! is needed because Kotlin cannot smart-cast the mutable serviceType property, even
        // though the earlier check rules out null.
        this.view?.finishWithResult(equipmentHolder, locationHolder, serviceType!!, listOf(orderCounterValidator.firstCounter, orderCounterValidator.secondCounter), serviceDescription, sequence, realStopInitialDate, isLocation)
    }

    /**
     * Not declared in CreateOrderContract.Presenter, so it can only be called through this
     * concrete type.
     */
    fun handleLocationChange() {
        view?.hideBothCounters()
    }
}
