/*
 * Display callbacks that OrderCounterValidator uses to show or hide up to two order counter
 * fields.
 */
package br.com.lorratia.mnt.ui.helpers.counters

import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder

interface OrderCounterFieldsView {

    fun showFirstCounter(counter: OrderCounterHolder)

    fun hideFirstCounter()

    fun showSecondCounter(counter: OrderCounterHolder)

    fun hideSecondCounter()

    fun hideBothCounters()
}
