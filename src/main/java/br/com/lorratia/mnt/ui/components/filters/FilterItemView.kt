/*
 * A compound filter row, inflated from a layout, that shows a title and a value text. The value
 * starts from an optional default read from XML attributes. setValue and setValues replace the
 * value and mark it with the selected colour, and resetToDefaultValue puts the stored default back
 * in the normal colour.
 */
package br.com.lorratia.mnt.ui.components.filters

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import br.com.lorratia.mnt.R

class FilterItemView : LinearLayout {

    /**
     * Captured only from XML attributes. It stays null for views built with just a Context, so
     * resetting such a view sets the value text to null.
     */
    private var defaultValue: String? = null

    constructor(context: Context) : super(context) { initView(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    /**
     * Attaching to this view makes the layout's TextViews children of this row, so later
     * findViewById lookups find them. This must run before initAttrs.
     */
    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_filter_item, this, true)
    }

    /**
     * Index 1 of the styleable is read as the title and index 0 as the default value. A missing
     * attribute leaves the layout's own text unchanged.
     */
    private fun initAttrs(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterItemView)
        val title = typedArray.getString(1)
        defaultValue = typedArray.getString(0)
        typedArray.recycle()

        title?.let { this.findViewById<TextView>(R.id.filterItemTitle).text = it }
        defaultValue?.let { this.findViewById<TextView>(R.id.filterItemValue).text = it }
    }

    fun setValue(value: String) = setValues(listOf(value))

    /**
     * Values are joined with " | ", so ["A", "B"] shows "A | B". An empty list gives empty text
     * but still applies the selected colour.
     */
    fun setValues(values: List<String>) {
        this.findViewById<TextView>(R.id.filterItemValue).text = values.joinToString(" | ")
        val colorSelected = ContextCompat.getColor(this.context, R.color.filter_item_selected_color)
        this.findViewById<TextView>(R.id.filterItemValue).setTextColor(colorSelected)
    }

    fun resetToDefaultValue() {
        this.findViewById<TextView>(R.id.filterItemValue).text = defaultValue
        val colorNormal = ContextCompat.getColor(this.context, R.color.filter_item_normal_color)
        this.findViewById<TextView>(R.id.filterItemValue).setTextColor(colorNormal)
    }
}
