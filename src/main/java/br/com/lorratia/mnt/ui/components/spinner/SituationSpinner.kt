/*
 * Spinner for a situation code, "L" or "P", whose rows show the released and pending string
 * resources.
 */
package br.com.lorratia.mnt.ui.components.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import br.com.lorratia.mnt.R

class SituationSpinner : BaseSpinner<String> {
    /**
     * Row order is list order, so position 0 yields "L", position 1 yields "P", and
     * findItemIndex("P") returns 1. The adapter and both mappings all read this list.
     */
    internal val list = listOf(
            "L" to R.string.released,
            "P" to R.string.pending
    )

    private val adapterDelegate by lazy {
        ArrayAdapter(
                context,
                R.layout.simple_spinner_item,
                list.map { context.getString(it.second) }
        ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    override fun getAdapter(): BaseAdapter = adapterDelegate

    override fun convertForListener(index: Int) = list[index].first

    override fun findItemIndex(item: String) = list.indexOfFirst { it.first == item }
}
