/*
 * Text-field picker for a maintenance sequence, backed by a MaintenancePickerDialogFragment. When
 * the dialog reports a choice, the picker clears its error, writes the choice into the input as
 * code and name, and then calls the caller's listener. attachParams passes the equipment and
 * service strings straight to the same dialog instance.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.ui.fragment.picker.MaintenancePickerDialogFragment
import com.google.android.material.textfield.TextInputEditText

class MaintenanceSequencePicker : BasePickerView<MaintenanceSequencePair> {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: android.util.AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: android.util.AttributeSet, defAttr: Int) : super(
        context,
        attrs,
        defAttr
    )

    override val pickerTag: String = TAG
    /**
     * Created on first access and reused afterward, so parameters attached through attachParams
     * stay on this one instance across calls.
     */
    override val picker: MaintenancePickerDialogFragment by lazy { MaintenancePickerDialogFragment() }

    override fun setOnSelectListener(
        fragmentManager: FragmentManager,
        listener: (MaintenanceSequencePair) -> Unit
    ) {
        super.setOnSelectListener(fragmentManager, listener)
        // Clearing error first removes any earlier validation message once a value is chosen, and
        // setSequence runs before the caller's listener.
        picker.selectBy {
            error = null
            setSequence(it)
            listener(it)
        }
    }

    fun attachParams(equipment: String, service: String) {
        picker.attachParams(equipment, service)
    }

    /**
     * Null empties the input with an empty string; otherwise code 10 with name Oil change shows as
     * "10 - Oil change".
     */
    fun setSequence(sequence: MaintenanceSequencePair?) {
        if(null != sequence) {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("${sequence.code} - ${sequence.name}")
        } else {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("")
        }
    }

    companion object {
        private const val TAG = "MaintenanceSequencePicker"
    }
}
