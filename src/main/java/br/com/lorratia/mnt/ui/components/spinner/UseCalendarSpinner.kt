/*
 * Yes/no spinner that yields a Boolean, using the literal labels "Sim" and "Não" rather than
 * string resources.
 */
package br.com.lorratia.mnt.ui.components.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import br.com.lorratia.mnt.R

class UseCalendarSpinner : BaseSpinner<Boolean> {

    /**
     * Row 0 maps to true and row 1 to false, so picking the second row delivers false, and
     * findItemIndex(true) returns 0.
     */
    private val listYesNo = listOf(
            true to "Sim",
            false to "Não"
    )

    private val adapterDelegate by lazy {
        ArrayAdapter(
                context,
                R.layout.simple_spinner_item,
                listYesNo.map { it.second }
        ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    override fun getAdapter(): BaseAdapter = adapterDelegate

    override fun convertForListener(index: Int) = listYesNo[index].first

    override fun findItemIndex(item: Boolean) = listYesNo.indexOfFirst { it.first == item }

    companion object {
        /**
         * Named aliases for the two values this spinner produces.
         */
        const val USES_CALENDAR = true
        const val NO_CALENDAR = false
    }
}
