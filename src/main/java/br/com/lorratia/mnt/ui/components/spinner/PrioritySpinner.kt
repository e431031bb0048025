/*
 * Spinner over RequestHelper.priorityChoicesMap, an ordered sequence of pairs whose first is the
 * Int priority and whose second is the label's string resource. Adapter rows follow that order, so
 * position i yields the i-th pair's Int. findItemIndex maps back and gives -1 when no pair
 * matches.
 */
package br.com.lorratia.mnt.ui.components.spinner

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.helpers.RequestHelper

class PrioritySpinner : BaseSpinner<Int> {

    private val adapterDelegate by lazy {
        ArrayAdapter(
                context,
                R.layout.simple_spinner_item,
                RequestHelper.priorityChoicesMap.map { context.getString(it.second) }
        ).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    override fun getAdapter(): ArrayAdapter<String> = adapterDelegate

    override fun convertForListener(index: Int) = RequestHelper.priorityChoicesMap[index].first

    override fun findItemIndex(item: Int) =
            RequestHelper.priorityChoicesMap.indexOfFirst { it.first == item }
}
