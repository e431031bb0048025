/*
 * A cost-center picker built on BasePickerView. On selection it clears the field error, shows the
 * chosen cost center's code and name, and then calls the caller's listener.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.util.AttributeSet

import androidx.fragment.app.FragmentManager

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.fragment.picker.CostCenterPickerDialogFragment

import kotlinx.android.synthetic.main.component_base_picker.view.*

class CostCenterPicker : BasePickerView<CostCenter> {

    // lazy creates the dialog once, so every click reuses the same instance, which the base
    // isAdded check relies on.
    override val picker by lazy { CostCenterPickerDialogFragment() }
    override val pickerTag: String = TAG

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (CostCenter) -> Unit) {
        // The base method registers the click-to-open handler; the dialog callback set next is
        // what delivers the chosen CostCenter.
        super.setOnSelectListener(fragmentManager, listener)
        picker.setOnSelectListener {
            this.error = null
            setCostCenter(it)
            listener.invoke(it)
        }
    }

    fun setCostCenter(costCenter: CostCenter?) {
        with(costCenter) {
            if (this != null) {
                // For example, code "A1" and name "Ops" display as "A1 - Ops", while null clears
                // the field.
                basePickerInput.setText(this.code + " - " + this.name)
            } else
                basePickerInput.setText("")
        }
    }

    companion object {
        private val TAG = CostCenterPicker::class.java.simpleName
    }
}
