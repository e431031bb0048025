/*
 * Text field built on BasePickerView that chooses an Executor through a dialog fragment created on
 * first use. Registering a select listener calls the base version, then hooks the fragment so that
 * a choice clears the error, shows the executor's name and reaches the caller.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.ui.fragment.picker.ExecutorPickerDialogFragment
import kotlinx.android.synthetic.main.component_base_picker.view.*

class ExecutorPicker : BasePickerView<Executor> {

    companion object {
        private const val TAG = "ExecutorPicker"
    }

    override val pickerTag: String = TAG
    override val picker: ExecutorPickerDialogFragment by lazy { ExecutorPickerDialogFragment() }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr)

    fun setExecutor(executor: Executor?, executorName: String? = null) {
        // An explicit executorName takes precedence over the executor's own name; if both are
        // null, the field shows empty text.
        basePickerInput.setText(executorName ?: executor?.name)
    }

    fun setExecutorName(executor: String) {
        basePickerInput.setText(executor)
    }

    override fun setOnSelectListener(fragmentManager: FragmentManager, listener: (Executor) -> Unit) {
        super.setOnSelectListener(fragmentManager, listener)
        picker.setOnSelectListener {
            error = null
            // Passing null for the name makes the text fall back to the executor's own name.
            setExecutor(it, null)
            listener(it)
        }
    }
}
