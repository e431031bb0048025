/*
 * Display side of CounterFieldsValidator: shows or hides each of the two counter fields and marks
 * a typed value as accepted or rejected, receiving the counter's value to display as the minimum.
 */
package br.com.lorratia.mnt.ui.helpers.counters

import br.com.lorratia.mnt.business.model.holder.CounterHolder

interface CounterFieldsValidatorView {

    fun showFirstCounter(counter: CounterHolder)

    fun hideFirstCounter()

    fun showSecondCounter(counter: CounterHolder)

    fun hideSecondCounter()

    fun hideBothCounters()

    fun showInvalidValueForFirstCounter(actualValue: Int)

    fun showInvalidValueForSecondCounter(actualValue: Int)

    fun showFirstCounterAsValid()

    fun showSecondCounterAsValid()
}
