/*
 * Text-field picker for a request ServiceType, backed by a RequestServiceTypePickerDialogFragment
 * that is created once on first use. A selection in the dialog clears the field's error, writes
 * the type's name into the input and then reaches the caller's listener.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.fragment.picker.RequestServiceTypePickerDialogFragment
import com.google.android.material.textfield.TextInputEditText

class RequestServiceTypePicker : BasePickerView<ServiceType> {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: android.util.AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: android.util.AttributeSet, defAttr: Int) : super(
        context,
        attrs,
        defAttr
    )

    override val pickerTag: String = TAG
    override val picker: RequestServiceTypePickerDialogFragment by lazy { RequestServiceTypePickerDialogFragment() }

    override fun setOnSelectListener(
        fragmentManager: FragmentManager,
        listener: (ServiceType) -> Unit
    ) {
        super.setOnSelectListener(fragmentManager, listener)
        // This dialog takes its callback through setOnSelectListener rather than selectBy; the
        // callback body matches the other pickers.
        picker.setOnSelectListener {
            error = null
            setServiceType(it)
            listener(it)
        }
    }

    /**
     * Takes a non-null ServiceType, so unlike the sibling setters it offers no way to empty the
     * input.
     */
    fun setServiceType(service: ServiceType) {
        findViewById<TextInputEditText>(R.id.basePickerInput).setText(service.name)
    }

    companion object {
        private const val TAG = "RequestServiceTypePicker"
    }
}
