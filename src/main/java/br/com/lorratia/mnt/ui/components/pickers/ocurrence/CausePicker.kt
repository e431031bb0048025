/*
 * Lets the user pick a cause from a dialog that it filters by an optional family code and
 * associated code, both handed over each time it opens. A pick clears the field's error, shows
 * "code - name" in the input and then calls the caller's listener. Only the family code is saved
 * with the view state.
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

class CausePicker : BasePickerView<OccurrenceType> {

    override val pickerTag: String = TAG

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    /**
     * The dialog is made on first use and reused, so the listener and codes given to it all reach
     * the same instance.
     */
    override val picker by lazy {
        OccurrencePickerDialogFragment.getInstance(Type.CAUSE)
    }

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (OccurrenceType) -> Unit) {
        super.setOnSelectListener(fragmentManager, listener)
        picker.setOnSelectListener {
            this.error = null
            setCause(it)
            listener.invoke(it)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        return OccurrenceTypePickerState(super.onSaveInstanceState(), familyCode)
    }

    private var familyCode: String? = null

    override fun onRestoreInstanceState(state: Parcelable?) {
        // A state of another type goes straight to the base class. For this view's own state, the
        // wrapped base state is restored first and the family code is put back after it.
        if (state is OccurrenceTypePickerState) {
            state.superState?.let {
                super.onRestoreInstanceState(it)
            }
            state.familyCode?.let {
                limitSearchByFamily(it)
            }
            return
        }
        super.onRestoreInstanceState(state)
    }

    override fun openPicker(fragmentManager: FragmentManager) {
        super.openPicker(fragmentManager)
        // Both codes are passed on every open, so a code set while the dialog is closed takes
        // effect the next time it opens.
        picker.limitSearchByFamilyCode(familyCode)
        picker.limitSearchByAssociated(associatedCode)
    }

    fun limitSearchByFamily(familyCode: String) {
        this.familyCode = familyCode
    }

    private var associatedCode: String? = null

    fun limitSearchByAssociated(associatedCode: String) {
        this.associatedCode = associatedCode
    }

    fun setCause(occurrenceType: OccurrenceType?) {
        if (occurrenceType != null)
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("${occurrenceType.code} - ${occurrenceType.name}")
        else findViewById<TextInputEditText>(R.id.basePickerInput).setText("")
    }

    companion object {
        private const val TAG = "CausePicker"
    }

}
