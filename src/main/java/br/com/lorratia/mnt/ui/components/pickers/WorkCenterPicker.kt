/*
 * Text-field picker for a WorkCenter that can narrow the dialog's search to one cost center. The
 * cost center code is held in the view and handed to the WorkCenterPickerDialogFragment each time
 * openPicker runs, so a code set after opening takes effect on the next open. The code is also
 * written into a WorkCenterPickerState on save and read back on restore. A selection clears the
 * error, shows "workCenter - name" and then calls the caller's listener.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.components.pickers.states.WorkCenterPickerState
import br.com.lorratia.mnt.ui.fragment.picker.WorkCenterPickerDialogFragment
import com.google.android.material.textfield.TextInputEditText

class WorkCenterPicker : BasePickerView<WorkCenter> {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: android.util.AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: android.util.AttributeSet, defAttr: Int) : super(
        context,
        attrs,
        defAttr
    )

    override val pickerTag: String = TAG

    override val picker: WorkCenterPickerDialogFragment by lazy { WorkCenterPickerDialogFragment() }

    /**
     * Null until limitSearchByCostCenter runs; a null value is still passed to the dialog on open.
     */
    private var costCenterCode: String? = null

    override fun setOnSelectListener(
        fragmentManager: FragmentManager,
        listener: (WorkCenter) -> Unit
    ) {
        super.setOnSelectListener(fragmentManager, listener)
        picker.setOnSelectListener {
            this.error = null
            setWorkCenter(it)
            listener(it)
        }
    }

    /**
     * Wraps the base class state with the cost center code so both come back through
     * onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return WorkCenterPickerState(super.onSaveInstanceState(), costCenterCode)
    }

    /**
     * Restores the super state only when present, then reapplies a saved code through
     * limitSearchByCostCenter; a saved null leaves the current code as it was. Any other
     * Parcelable goes to the base class unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is WorkCenterPickerState) {
            state.superState?.let {
                super.onRestoreInstanceState(it)
            }
            state.costCenterCode?.let {
                limitSearchByCostCenter(it)
            }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * The base class opens first, then the dialog receives the current code, which may be null.
     */
    override fun openPicker(fragmentManager: FragmentManager) {
        super.openPicker(fragmentManager)
        picker.limitSearchByCostCenter(costCenterCode)
    }

    fun limitSearchByCostCenter(costCenterCode: String) {
        this.costCenterCode = costCenterCode
    }

    /**
     * For example, work center 1200 named Assembly shows "1200 - Assembly"; null empties the
     * input.
     */
    fun setWorkCenter(workCenter: WorkCenter?) {
        if(null != workCenter) {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("${workCenter.workCenter} - ${workCenter.name}")
        } else {
            findViewById<TextInputEditText>(R.id.basePickerInput).setText("")
        }
    }

    companion object {
        private const val TAG = "WorkCenterPicker"
    }
}
