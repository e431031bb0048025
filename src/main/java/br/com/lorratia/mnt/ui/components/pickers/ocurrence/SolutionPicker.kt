/*
 * Shows a selectable occurrence solution in a picker field. Optional family and associated codes
 * are stored on the view and passed as filters to the solution dialog on every open. Only the
 * family code goes into the saved view state. The associated code starts as null after the view is
 * rebuilt until limitSearchByAssociated is called again. A selection clears the error, shows "code
 * - name" and then calls the caller's listener.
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

class SolutionPicker : BasePickerView<OccurrenceType> {

    companion object {
        /**
         * Uses the fully qualified class name, unlike ProblemPicker's fixed string.
         */
        private val TAG = SolutionPicker::class.java.name
    }

    override val pickerTag: String get() = TAG

    /**
     * Built lazily on first access, always with Type.SOLUTION.
     */
    override val picker: OccurrencePickerDialogFragment by lazy { OccurrencePickerDialogFragment.getInstance(Type.SOLUTION) }

    private var familyCode: String? = null
    private var associatedCode: String? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defAttr: Int): super(context, attrs, defAttr)

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (OccurrenceType) -> Unit) {
        super.setOnSelectListener(fragmentManager, listener)
        // Updates the field before the caller's listener runs.
        picker.setOnSelectListener {
            setError(null)
            setSolution(it)
            listener(it)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        return OccurrenceTypePickerState(super.onSaveInstanceState(), familyCode)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is OccurrenceTypePickerState) {
            // The parent restore runs only when a parent state was saved. The family filter is
            // reapplied only when it is non-null.
            state.superState?.let { super.onRestoreInstanceState(it) }
            state.familyCode?.let { limitSearchByFamily(it) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun openPicker(fragmentManager: FragmentManager) {
        super.openPicker(fragmentManager)
        // Both filters are set after the parent has opened the picker, and either may be null.
        picker.limitSearchByFamilyCode(familyCode)
        picker.limitSearchByAssociated(associatedCode)
    }

    fun limitSearchByFamily(familyCode: String) {
        this.familyCode = familyCode
    }

    fun limitSearchByAssociated(associatedCode: String) {
        this.associatedCode = associatedCode
    }

    fun setSolution(occurrenceType: OccurrenceType?) {
        if (occurrenceType != null) {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("${occurrenceType.code} - ${occurrenceType.name}")
        } else {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("")
        }
    }

}
