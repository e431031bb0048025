/*
 * Shows a selectable occurrence problem in a picker field. It keeps an optional family code, keeps
 * it across view state save and restore, and hands it to the problem dialog each time the picker
 * opens. When the dialog returns a choice, the field clears its error and shows the code and name
 * before the caller's listener runs.
 */
package br.com.lorratia.mnt.ui.components.pickers.ocurrence

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet

import androidx.fragment.app.FragmentManager

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.OccurrenceType
import br.com.lorratia.mnt.ui.components.pickers.BasePickerView

import com.google.android.material.textfield.TextInputEditText

class ProblemPicker : BasePickerView<OccurrenceType> {

    companion object {
        private const val TAG = "ProblemPicker"
    }

    override val pickerTag: String get() = TAG

    /**
     * Stays null until limitSearchByFamily is called; a null value is still passed to the dialog
     * on open.
     */
    private var familyCode: String? = null

    /**
     * The dialog is built on first use, always with Type.PROBLEM.
     */
    override val picker: OccurrencePickerDialogFragment by lazy { OccurrencePickerDialogFragment.getInstance(Type.PROBLEM) }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defAttr: Int): super(context, attrs, defAttr)

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (OccurrenceType) -> Unit) {
        super.setOnSelectListener(fragmentManager, listener)
        // The order matters: the field updates before the caller's listener sees the chosen item.
        picker.setOnSelectListener {
            setError(null)
            setProblem(it)
            listener(it)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        // Only familyCode is stored beside the parent state.
        return OccurrenceTypePickerState(super.onSaveInstanceState(), familyCode)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is OccurrenceTypePickerState) {
            state.superState?.let { super.onRestoreInstanceState(it) }
            state.familyCode?.let { limitSearchByFamily(it) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun openPicker(fragmentManager: FragmentManager) {
        super.openPicker(fragmentManager)
        picker.limitSearchByFamilyCode(familyCode)
    }

    fun limitSearchByFamily(familyCode: String) {
        this.familyCode = familyCode
    }

    fun setProblem(occurrenceType: OccurrenceType?) {
        if (occurrenceType != null) {
            // For example, code "10" and name "Leak" give "10 - Leak".
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("${occurrenceType.code} - ${occurrenceType.name}")
        } else {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("")
        }
    }
}
