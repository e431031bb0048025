/*
 * A toolbar row with a title and a back icon, inflated from a layout. The title comes from XML
 * attributes or from code, and callers attach a close handler to the icon.
 */
package br.com.lorratia.mnt.ui.components.filters

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import br.com.lorratia.mnt.R
import net.steamcrafted.materialiconlib.MaterialIconView

class FilterToolbarBack : LinearLayout {

    constructor(context: Context) : super(context) { initView(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_filter_toolbar_back, this, true)
    }

    /**
     * Index 0 of the styleable is read as the title. The setter runs after initView, so the
     * TextView already exists.
     */
    private fun initAttrs(attrs: AttributeSet) {
        with(context.obtainStyledAttributes(attrs, R.styleable.FilterToolbarBack)) {
            title = this.getString(0)
            recycle()
        }
    }

    /**
     * Assigning null clears the field but leaves the previous text on screen.
     */
    var title: String? = null
        set(value) {
            field = value
            value?.let { this.findViewById<TextView>(R.id.toolbarTitle).text = field }
        }

    /**
     * The lambda becomes the icon's click listener, and a later call replaces it.
     */
    fun setOnCloseListener(listener: (View) -> Unit) {
        this.findViewById<MaterialIconView>(R.id.backButton).setOnClickListener(listener)
    }
}
