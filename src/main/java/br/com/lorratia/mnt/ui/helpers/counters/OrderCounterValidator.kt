/*
 * Holds the order counter entries for the first two counters of the selected equipment and reports
 * changes to an optional view. An equipment change replaces each entry with a fresh empty holder
 * stamped with the current date and time, discarding earlier typed values. Value changes then
 * write directly into the current holder. No check of the values is done here.
 */
package br.com.lorratia.mnt.ui.helpers.counters

import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.util.Transformer
import java.util.Date

class OrderCounterValidator {

    var view: OrderCounterFieldsView? = null

    var firstCounter: OrderCounterHolder? = null

    var secondCounter: OrderCounterHolder? = null

    /**
     * The call is ignored while no first counter is held.
     */
    fun onFirstCounterValueChange(newValue: Int) {
        firstCounter?.let {
            it.value = newValue
        }
    }

    fun onSecondCounterValueChange(newValue: Int) {
        secondCounter?.let {
            it.value = newValue
        }
    }

    fun handleEquipmentChange(equipment: EquipmentHolder?) {

        val first = equipment?.counters?.getOrNull(0)
        val second = equipment?.counters?.getOrNull(1)
        // A single Date is taken so that both holders get the same date and time stamp.
        val now = Date()

        if (first != null) {
            val orderCounter = OrderCounterHolder.empty(
                    Transformer.toProtheusDate(now),
                    Transformer.convertToSimpleTime(now)
            )

            firstCounter = orderCounter
            view?.showFirstCounter(orderCounter!!)
        } else {
            firstCounter = null
            view?.hideFirstCounter()
        }

        if (second != null) {
            val orderCounter = OrderCounterHolder.empty(
                    Transformer.toProtheusDate(now),
                    Transformer.convertToSimpleTime(now)
            )

            secondCounter = orderCounter
            view?.showSecondCounter(orderCounter!!)
        } else {
            secondCounter = null
            view?.hideSecondCounter()
        }

        // With null equipment, no counter list or an empty list, both fields are hidden after the
        // single-field hides.
        if (equipment?.counters?.isNotEmpty() != true) {
            view?.hideBothCounters()
        }
    }

    fun handleLocationChange() {
        view?.hideBothCounters()
    }
}
