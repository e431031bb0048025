/*
 * Base screen for forms that add or edit an input on a service order, with each subclass supplying
 * its fields, pickers, title, save action and delete tracking event. onCreate reads the equipment,
 * service, sequence and order type extras, hides the task picker when the branch does not use
 * tasks, and makes every picker read-only. Save and delete from the menu are blocked while a
 * warehouse request or link is recorded. Back and home ask before discarding a new form that has
 * values. Delete returns the guid to the caller. The pending operation and guid for a saved input
 * come from the view mode and the done checkbox.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.enumerator.toPendingOperation
import br.com.lorratia.mnt.business.model.holder.InputHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.contract.composer.InputFormContract
import br.com.lorratia.mnt.ui.fragment.picker.TaskPickerDialogFragment
import butterknife.OnClick
import butterknife.OnFocusChange
import com.google.android.material.textfield.TextInputLayout
import java.util.UUID
import net.steamcrafted.materialiconlib.MaterialMenuInflater

abstract class BaseInputFormActivity : MntActivity(), InputFormContract {

    protected var viewMode: ViewMode = ViewMode.Create

    protected var warehouseRequest: String? = null

    protected var task: PairHolder? = null

    /**
     * Set only through setLink from fieldsSaSc; while true, canExecuteMenuAction refuses save and
     * delete.
     */
    protected var hasALink: Boolean = false

    /**
     * Sent back with the delete result; extractGuid keeps it unless the pending operation is "C".
     */
    var guid: String? = null

    /**
     * Non-null only for a "P" order with all three extras present, and its presence switches the
     * task picker to preventive mode.
     */
    private var preventiveInformation: HashMap<String, String>? = null

    protected var sequence: Int = 0

    abstract fun onSave()

    abstract val screenTitle: String

    abstract val pickers: List<EditText>

    /**
     * formHasChanges appends the current task to this list before checking it, so it has to be
     * mutable.
     */
    abstract val fieldInstances: MutableList<Any?>

    protected abstract val trackerDeleteEvent: TrackerEvent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings, so the isNotEmpty checks below treat absent and
        // empty values alike.
        val extras = intent
        var equipmentCode = extras.getStringExtra("equipment")
        if (equipmentCode == null) equipmentCode = ""
        var serviceCode = extras.getStringExtra("service")
        if (serviceCode == null) serviceCode = ""
        var taskSequence = extras.getStringExtra("sequence")
        if (taskSequence == null) taskSequence = ""

        val orderType = intent.getStringExtra("order_type")

        // Example: order_type "P", equipment "E1", service "S1" and an empty sequence leave
        // preventiveInformation null, so the picker opens in corrective mode.
        if ("P" == orderType && equipmentCode.isNotEmpty() && serviceCode.isNotEmpty() && taskSequence.isNotEmpty()) {
            this.preventiveInformation = hashMapOf(
                "equipment" to equipmentCode,
                "service" to serviceCode,
                "sequence" to taskSequence
            )
        }

        // The layout holding form_task_picker must already be findable here, because the lookup
        // result is used without a null check.
        if (!useTask) {
            val taskInput = findViewById<EditText>(R.id.form_task_picker)
            taskInput.gone()
        }

        setupActionBar()

        // With no key listener the fields take no typing, so their values come only from the
        // picker dialogs.
        makePickersReadonly()
    }

    private val useTask: Boolean by lazy {
        SessionService.currentBranch().useTask
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar ?: return
        actionBar.title = screenTitle
        actionBar.setSubtitle(R.string.include_input)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * With a request number, the link flag is set to isDone, both views are shown disabled, and
     * the done checkbox is locked. Without one, both views are hidden. Example: "123" with isDone
     * true gives hasALink true, which blocks save and delete.
     */
    protected fun fieldsSaSc(
        numRequest: String?,
        isDone: Boolean,
        viewNumRequest: View,
        viewItemRequest: View
    ) {

        val haveRequest = numRequest != null && numRequest.isNotEmpty()
        if (haveRequest) {
            if (isDone) {
                this.setLink(true)
            } else {
                setLink(false)
            }
            adjustSaScFields(viewNumRequest, viewItemRequest)
        } else {
            viewNumRequest.gone()
            viewItemRequest.gone()
        }
    }

    private fun adjustSaScFields(viewNumRequest: View, viewItemRequest: View) {
        viewNumRequest.visible()
        viewItemRequest.visible()
        viewNumRequest.isEnabled = false
        viewItemRequest.isEnabled = false
        findViewById<CheckBox>(R.id.form_isdone_checkbox).isEnabled = false
    }

    private fun setLink(hasALink: Boolean) {
        this.hasALink = hasALink
    }

    override fun hideActionBar() = false

    /**
     * Only in Edit mode with the box already checked, so a completed input cannot be unchecked.
     */
    protected fun disableCheckboxForIsDone() {
        if (viewMode == ViewMode.Edit && findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked) {
            findViewById<CheckBox>(R.id.form_isdone_checkbox).isEnabled = false
        }
    }

    private fun makePickersReadonly() {
        pickers.forEach { it.keyListener = null }
    }

    override fun onBackPressed() {
        if (formHasChanges()) {
            confirmExit()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MaterialMenuInflater.with(this)
            .setDefaultColor(-0x1)

        // A create opened with the "conflict" extra set to true gets the same menu as Edit mode.
        if (viewMode == ViewMode.Create && intent.getBooleanExtra("conflict", false)) {
            inflater.inflate(R.menu.menu_edit_save, menu)
        } else {
            inflater.inflate(
                if (viewMode == ViewMode.Create) R.menu.menu_save else R.menu.menu_edit_save,
                menu
            )
        }
        return true
    }

    /**
     * Subclasses may add conditions. When this returns false, the menu action does nothing and
     * gives no message.
     */
    protected open fun canExecuteMenuAction(): Boolean {
        // A pending warehouse request or a link blocks save and delete
        if (!warehouseRequest.isNullOrEmpty()) return false
        return !hasALink
    }

    /**
     * Each branch ends by returning the superclass result, whether or not an action ran.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // Home acts like back, including the discard confirmation.
            onBackPressed()
            super.onOptionsItemSelected(item)
        }

        R.id.menu_delete -> {
            if (canExecuteMenuAction()) {
                onDelete()
            }
            super.onOptionsItemSelected(item)
        }

        R.id.menu_save -> {
            if (canExecuteMenuAction()) {
                onSave()
            }
            super.onOptionsItemSelected(item)
        }

        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    @OnFocusChange(R.id.form_task_picker)
    fun onSelectTask(hasFocus: Boolean) {
        // onClickTask passes true, so a click on a field that already has focus still opens the
        // dialog.
        if (!hasFocus) return

        val dialog = TaskPickerDialogFragment()
        dialog.attachContract(this)

        // The local copy lets the compiler smart-cast the mutable property to non-null.
        val information = this.preventiveInformation
        if (information == null) {
            dialog.taskType = TaskPickerDialogFragment.TaskType.Corrective
        } else {
            dialog.preventiveInformation = information
            dialog.taskType = TaskPickerDialogFragment.TaskType.Preventive
        }

        dialog.show(supportFragmentManager, "DialogTask")
    }

    @OnClick(R.id.form_task_picker)
    fun onClickTask() {
        onSelectTask(true)
    }

    /**
     * Callback from the task dialog; it also clears the obligatory error that invalidateTask may
     * have set.
     */
    override fun onSelectTask(task: PairHolder) {
        this.task = task
        findViewById<EditText>(R.id.form_task_picker).setText(Util.combine(task.code, task.name))
        findViewById<TextInputLayout>(R.id.form_task_picker_layout).error = null
    }

    protected fun obligate(input: TextInputLayout, fieldName: String) {
        input.error = getString(R.string.obligatory_definition, fieldName)
    }

    protected fun error(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun confirmExit() {
        // The positive button calls the superclass onBackPressed directly, skipping
        // formHasChanges, which would otherwise reopen this dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.discard_items)
            .setMessage(R.string.discard_message)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                super.onBackPressed()
            }
            .create()
            .show()
    }

    /**
     * Edit mode never prompts. In Create mode, any non-null field or a chosen task counts as a
     * change. Example: all fields null but a task picked gives true.
     */
    private fun formHasChanges(): Boolean {
        if (viewMode == ViewMode.Edit) {
            return false
        }
        val fields = fieldInstances
        fields.add(task)
        return fields.any { it != null }
    }

    /**
     * When tasks are used, task must already be set, for example by checking invalidateTask first,
     * or the !! throws. Without tasks, a fixed placeholder with code "0" is returned.
     */
    protected fun requireTask(): PairHolder {
        return if (useTask)
            task!!
        else
            PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
    }

    /**
     * Returns true when the task is required but missing, after marking its field as obligatory;
     * callers should go on only when it is false.
     */
    protected fun invalidateTask(): Boolean {
        if (task == null && useTask) {
            val inputLayout = findViewById<TextInputLayout>(R.id.form_task_picker_layout)
            obligate(inputLayout, getString(R.string.the_task))
            return true
        }
        return false
    }

    /**
     * After confirmation, it tracks the subclass event, returns RESULT_OK with "delete" set to
     * true and the guid, then closes the screen.
     */
    private fun onDelete() {
        AlertDialog.Builder(this).setMessage(R.string.confirm_delete_input)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                trackEvent(trackerDeleteEvent)

                val intent = Intent()
                intent.putExtra("delete", true)
                intent.putExtra("guid", guid)
                setResult(RESULT_OK, intent)
                finish()
            }
            .create()
            .show()
    }

    /**
     * A value of 0.0 is treated the same as an absent value.
     */
    protected fun isNullOrZero(value: Double?) = value == null || value == 0.0

    /**
     * A "C" operation gets a fresh random UUID; any other keeps the current guid, which may be
     * null.
     */
    protected fun extractGuid() = if (getPendingOperationByViewMode() == "C")
        UUID.randomUUID().toString()
    else
        guid

    /**
     * An edited input already pending as "C" stays "C" instead of taking the edit operation.
     */
    protected fun extractPendingOperation(input: InputHolder?): String {
        return if (viewMode == ViewMode.Edit && input?.operation == "C") {
            "C"
        } else getPendingOperationByViewMode()
    }

    /**
     * The done box counts only when it is both checked and enabled. Example: Edit mode with a
     * checked box disabled by disableCheckboxForIsDone falls back to
     * viewMode.toPendingOperation().
     */
    private fun getPendingOperationByViewMode(): String {
        val checked = findViewById<CheckBox>(R.id.form_isdone_checkbox)
        val checkedAndEnabled = checked.isChecked && checked.isEnabled
        return if (viewMode == ViewMode.Edit && checkedAndEnabled)
            "C"
        else
            viewMode.toPendingOperation()
    }
}
