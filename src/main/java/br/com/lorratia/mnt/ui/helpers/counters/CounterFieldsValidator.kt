/*
 * Tracks up to two counters of the selected equipment and checks whether the values typed for them
 * are acceptable, reporting results through an optional view. Setting a counter copies the
 * counter's own value into its typed value, and setting a typed value recomputes that counter's
 * validity flag. A typed value is valid when it is at least the counter's current value, and a
 * missing counter counts as valid. handleEquipmentChange loads the counters first, the
 * value-change methods update them as the user types, and invalidateCounters gives the final
 * check.
 */
package br.com.lorratia.mnt.ui.helpers.counters

import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import timber.log.Timber

class CounterFieldsValidator {

    /**
     * While this is null, every view call is skipped.
     */
    var view: CounterFieldsValidatorView? = null

    var firstCounter: CounterHolder? = null
        set(firstCounter) {
            field = firstCounter
            firstCounterValue = firstCounter?.value
        }

    var firstCounterValue: Int? = null
        set(value) {
            field = value
            isFirstCounterValid = isCounterValid(firstCounter, value)
        }

    var isFirstCounterValid: Boolean = false

    var secondCounter: CounterHolder? = null
        set(secondCounter) {
            field = secondCounter
            secondCounterValue = secondCounter?.value
        }

    var secondCounterValue: Int? = null
        set(value) {
            field = value
            isSecondCounterValid = isCounterValid(secondCounter, value)
        }

    var isSecondCounterValid: Boolean = false

    /**
     * Example: a counter at 500 accepts 500 or 650 and rejects 499 or null.
     */
    fun isCounterValid(counterHolder: CounterHolder?, value: Int?): Boolean {
        if (counterHolder == null) {
            return true
        }

        if (value != null && value >= counterHolder.value) {
            return true
        }

        return false
    }

    fun handleEquipmentChange(equipment: EquipmentHolder?) {

        val first = equipment?.counters?.getOrNull(0)
        val second = equipment?.counters?.getOrNull(1)

        if (first != null) {
            firstCounter = first
            view?.showFirstCounter(first)
        } else {
            firstCounter = null
            view?.hideFirstCounter()
        }

        if (second != null) {
            secondCounter = second
            view?.showSecondCounter(second)
        } else {
            secondCounter = null
            view?.hideSecondCounter()
        }

        // This covers null equipment, a null counter list and an empty list, and it runs after the
        // single-field hides.
        if (equipment?.counters?.isNotEmpty() != true) {
            view?.hideBothCounters()
        }
    }

    fun onFirstCounterValueChange(newValue: Int) {

        val counter = firstCounter

        if (counter != null) {
            // The holder's first component is the bound that the new value is compared against and
            // reported to the view.
            val (value) = counter
            // Assigning through the setter updates isFirstCounterValid before the view is told.
            firstCounterValue = newValue

            if (newValue >= value) {
                view?.showFirstCounterAsValid()
            } else {
                view?.showInvalidValueForFirstCounter(value)
            }
        } else {
            Timber.w("Ops! you don't even have a counter to do that!")
        }
    }

    fun onSecondCounterValueChange(newValue: Int) {
        val counter = secondCounter

        if (counter != null) {
            val (value) = counter
            secondCounterValue = newValue

            if (newValue >= value) {
                view?.showSecondCounterAsValid()
            } else {
                view?.showInvalidValueForSecondCounter(value)
            }
        } else {
            Timber.w("Ops! you don't even have a counter to do that!")
        }
    }

    /**
     * Returns true if any counter flag is invalid, showing the error for each such counter. With
     * null equipment, nothing is checked and the result is false.
     */
    fun invalidateCounters(equipment: EquipmentHolder?): Boolean {

        var invalid = false

        if (equipment != null) {

            if (!isFirstCounterValid) {
                view?.showInvalidValueForFirstCounter(firstCounter!!.value)
                invalid = true
            }

            if (!isSecondCounterValid) {
                view?.showInvalidValueForSecondCounter(secondCounter!!.value)
                invalid = true
            }
        }

        return invalid
    }

    /**
     * Only the view changes here; the counters and flags keep their values.
     */
    fun handleLocationChange() {
        view?.hideBothCounters()
    }
}
