/*
 * Runs a form that creates or edits one checklist item of a service order and hands it back to the
 * calling screen as an Intent result. An item holds a task, a step and, when marked done, a
 * worker. onCreate reads the extras and switches to edit mode when a "checklist" holder is passed.
 * It also applies session permissions and the branch's useTask flag to the inputs. The picker
 * fields accept no typing: focusing or clicking one opens a dialog fragment, and the choice comes
 * back through the ChecklistFormContract callbacks. onSave checks the fields, builds a
 * ChecklistHolder, and either returns it at once or first routes it through
 * ChecklistAnswersActivity and forwards that screen's OK result.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.ChecklistHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.CurrentBranch
import br.com.lorratia.mnt.sync.model.Stage
import br.com.lorratia.mnt.sync.model.input.Worker
import br.com.lorratia.mnt.ui.contract.composer.ChecklistFormContract
import br.com.lorratia.mnt.ui.fragment.picker.StagePickerDialogFragment
import br.com.lorratia.mnt.ui.fragment.picker.TaskPickerDialogFragment
import br.com.lorratia.mnt.ui.fragment.picker.WorkerPickerDialogFragment

import butterknife.OnCheckedChanged
import butterknife.OnClick
import butterknife.OnFocusChange

import com.google.android.material.textfield.TextInputLayout

import java.util.HashMap
import java.util.UUID

import kotlinx.android.synthetic.main.activity_form_checklist.*

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class ChecklistFormActivity : MntActivity(), ChecklistFormContract {

    /**
     * Read from the session's current branch on first access. It decides whether a task is
     * required and whether the task picker is shown.
     */
    private val useTask: Boolean by lazy {
        SessionService.currentBranch().useTask
    }

    /**
     * The step, task and worker selections come from the pickers or from feed. Null means nothing
     * has been chosen yet, which onSave and formHasChanges check.
     */
    private var step: Stage? = null
    private var task: PairHolder? = null
    private var worker: Worker? = null
    private var viewMode: ViewMode = ViewMode.Create
    /**
     * Set only by feed, so it holds a value only in edit mode. onDelete reads it, and onSave reads
     * it outside Create mode.
     */
    lateinit var guid: String
    /**
     * Filled only for order type "P". When present, the task picker asks for preventive tasks
     * instead of corrective ones.
     */
    private var preventiveInformation: HashMap<String, String>? = null
    /**
     * Not read here. It is passed unchanged to ChecklistAnswersActivity.
     */
    private var memory: ServiceOrderInMemoryVO? = null

    /**
     * Evaluated on first use in makePickersReadonly, which onCreate calls after super.onCreate.
     */
    val pickers: List<EditText> by lazy {
        listOf<EditText>(form_task_picker, form_step_picker, form_worker_picker)
    }

    override val layoutId: Int? = R.layout.activity_form_checklist

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The worker field stays hidden until the done checkbox is checked, either by the user or
        // by feed.
        form_worker_picker_layout.gone()
        val intent = this.intent
        memory = intent.getParcelableExtra<ServiceOrderInMemoryVO>("memory")
        if ("P" == intent.getStringExtra("order_type")) {
            preventiveInformation = HashMap<String, String>()
            // For preventive orders all three extras are required. The !! throws
            // NullPointerException if any is absent.
            preventiveInformation!!.put("equipment", intent.getStringExtra("equipment")!!)
            preventiveInformation!!.put("service", intent.getStringExtra("service")!!)
            preventiveInformation!!.put("sequence", intent.getStringExtra("sequence")!!)
        }
        viewMode = ViewMode.Create
        val model = intent.getParcelableExtra<ChecklistHolder>("checklist")
        if (model != null) {
            // Moves focus to the dummy view so that no picker holds it. A picker that gains focus
            // opens its dialog.
            dummy.requestFocus()
            viewMode = ViewMode.Edit
            feed(model)
        }
        // With the key listener removed, the fields can still be focused and clicked but not typed
        // into. Values only arrive from the dialogs.
        makePickersReadonly()
        if (!SessionService.hasPermission(PortalTreePermission.DONE_CHECKLIST)) {
            form_isdone_checkbox.isEnabled = false
            form_isdone_checkbox.alpha = 0.5f
        }
        if (!SessionService.hasPermission(PortalTreePermission.PREV_CHECKLIST)) {
            form_task_picker.isEnabled = false
            form_step_picker.isEnabled = false
            form_task_picker.alpha = 0.5f
            form_step_picker.alpha = 0.5f
        }
        // A hidden task picker is covered by requireTask, which supplies the placeholder task.
        if (!useTask) {
            form_task_picker.gone()
        }
        setupActionBar()
    }

    @OnCheckedChanged(R.id.form_isdone_checkbox)
    fun onCheckboxChanged(isChecked: Boolean) {
        dummy.requestFocus()
        form_worker_picker_layout.visibility = if (isChecked) View.VISIBLE else View.GONE
        val currentBranch: CurrentBranch = SessionService.currentBranch()
        val workerCode = currentBranch.workerCode
        val workerName = currentBranch.workerName
        // Runs on every toggle, checked or unchecked. When the branch has a worker code and name,
        // that worker replaces any earlier selection. onSave ignores the worker when the box is
        // unchecked.
        if (workerCode != null && workerName != null) {
            val labor = Worker()
            labor.code = workerCode
            labor.name = workerName
            (form_worker_picker as EditText).setText(Util.combine(labor.code, labor.name.toUpperCase()))
            this.worker = labor
        }
    }

    private fun setupActionBar() {
        // Without an action bar nothing is configured.
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        if (viewMode == ViewMode.Create)
            actionBar.setTitle(R.string.step_inclusion)
        else
            actionBar.setTitle(R.string.step_edition)
    }

    /**
     * Copies an existing item into both the form fields and the step, task, worker and guid state.
     */
    private fun feed(model: ChecklistHolder) {
        if (model.isDone) {
            val holder =
                    Worker()
            // A done item must carry a worker, otherwise the !! throws.
            holder.code = model.worker?.code!!
            holder.name = model.worker?.name!!
            // Set after the check, whose callback puts the branch's worker in its place.
            form_isdone_checkbox.isChecked = true
            worker = holder
            form_worker_picker.setText(Util.combine(model.worker!!.code, model.worker!!.name))
            form_worker_picker_layout.visible()
        }
        val stage = Stage()
        stage.code = model.step.code!!
        stage.name = model.step.name!!
        // The option is kept on the stage so that onSave can decide whether the answers screen
        // follows.
        stage.option = model.option
        step = stage
        task = PairHolder(model.task.code, model.task.name)
        guid = model.guid
        form_task_picker.setText(Util.combine(model.task.code, model.task.name))
        form_step_picker.setText(Util.combine(model.step.code, model.step.name))
    }

    private fun makePickersReadonly() {
        for (picker in pickers) {
            (picker as EditText).keyListener = null
        }
    }

    override fun onBackPressed() {
        // Only a form with something to lose gets the discard dialog; otherwise back closes at
        // once.
        if (formHasChanges()) {
            confirmExit()
            return
        }
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The view mode picks the menu: menu_save for Create, menu_edit_save for edit.
        MaterialMenuInflater.with(this).setDefaultColor(-1).inflate(
                if (viewMode == ViewMode.Create)
                    R.menu.menu_save
                else
                    R.menu.menu_edit_save,
                menu
        )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Routing home through onBackPressed gives the up button the same discard confirmation
            // as back.
            android.R.id.home -> onBackPressed()
            R.id.menu_save -> onSave()
            R.id.menu_delete -> onDelete()
        }
        return super.onOptionsItemSelected(item)
    }

    @OnFocusChange(R.id.form_task_picker)
    fun onSelectTask(isFocused: Boolean) {
        // The keyboard is hidden on both focus gain and loss, but only gaining focus opens the
        // dialog.
        hideKeyboard()
        if (!isFocused) {
            return
        }
        val fragment = TaskPickerDialogFragment()
        // The chosen task returns through onSelectTask(PairHolder) on this contract.
        fragment.attachContract(this)
        if (preventiveInformation == null) {
            fragment.taskType = TaskPickerDialogFragment.TaskType.Corrective
        } else {
            fragment.preventiveInformation = preventiveInformation!!
            fragment.taskType = TaskPickerDialogFragment.TaskType.Preventive
        }
        fragment!!.show(supportFragmentManager, "DialogTask")
    }

    @OnFocusChange(R.id.form_step_picker)
    fun onSelectStep(isFocused: Boolean) {
        hideKeyboard()
        if (!isFocused) {
            return
        }
        val fragment = StagePickerDialogFragment()
        // The lambda calls the Stage overload of onSelectStep, not this focus handler.
        fragment.setOnSelectListener { this.onSelectStep(it) }
        fragment.show(supportFragmentManager, "DialogPicker")
    }

    @OnFocusChange(R.id.form_worker_picker)
    fun onSelectWorker(isFocused: Boolean) {
        hideKeyboard()
        if (!isFocused) {
            return
        }
        val fragment = WorkerPickerDialogFragment()
        fragment.setOnSelectListener { onSelectLabor(it) }
        fragment.show(supportFragmentManager, "DialogWorker")
    }

    /**
     * Focus listeners fire only when focus changes. Clicks therefore reopen a dialog on a field
     * that already has focus.
     */
    @OnClick(R.id.form_task_picker)
    fun onClickTask() {
        onSelectTask(true)
    }

    @OnClick(R.id.form_step_picker)
    fun onClickStep() {
        onSelectStep(true)
    }

    @OnClick(R.id.form_worker_picker)
    fun onClickWorker() {
        onSelectWorker(true)
    }

    /**
     * The contract callbacks store the choice, show "code name" via Util.combine, and clear any
     * error left by onSave.
     */
    override fun onSelectTask(task: PairHolder) {
        this.task = task
        (form_task_picker as EditText).setText(Util.combine(task.code, task.name))
        form_task_picker_layout.error = null
    }

    override fun onSelectStep(step: Stage) {
        this.step = step
        (form_step_picker as EditText).setText(Util.combine(step.code, step.name))
        form_step_picker_layout.error = null
    }

    override fun onSelectLabor(labor: Worker) {
        this.worker = labor
        (form_worker_picker as EditText).setText(Util.combine(labor.code, labor.name))
        form_worker_picker_layout.error = null
    }

    private fun obligate(input: TextInputLayout, fieldName: String) {
        input.error = getString(R.string.obligatory_definition, fieldName)
    }

    private fun confirmExit() {
        AlertDialog.Builder(this)
                .setTitle(R.string.discard_items)
                .setMessage(R.string.discard_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> super@ChecklistFormActivity.onBackPressed() }
                .create()
                .show()
    }

    private fun formHasChanges(): Boolean {
        // True only in Create mode with all three selections set. For example, a new item with a
        // task and step but no worker leaves without asking.
        return viewMode == ViewMode.Create && (
                this.task != null &&
                        this.step != null &&
                        this.worker != null)
    }

    private fun onDelete() {
        AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_step)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { dialog, which ->
                    trackEvent(TrackerEvent.DELETED_CHECKLIST_ITEM)
                    val intent = Intent()
                    // Hands back only the delete flag and the guid, so the caller finds the item
                    // to remove by guid.
                    intent.putExtra("delete", true)
                    intent.putExtra("guid", guid)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
                .create()
                .show()
    }

    /**
     * Returns true when there is an error, and marks the task field. With useTask off, a missing
     * task is never an error.
     */
    private fun invalidateTask(): Boolean {
        if (task == null && useTask) {
            obligate(form_task_picker_layout, getString(R.string.the_task))
            return true
        }
        return false
    }

    // Branches without tasks get a placeholder task
    private fun requireTask(): PairHolder {
        if (useTask)
            // onSave calls this only after invalidateTask passed, so with useTask set the task is
            // non-null here.
            return task!!
        return PairHolder("0", "SEM ESPECIFICACAO DE TAREFA")
    }

    private fun onSave() {
        // Every check runs before returning, so all missing fields show their errors at once.
        var hasError = invalidateTask()
        if (step == null) {
            obligate(form_step_picker_layout, getString(R.string.the_step))
            hasError = true
        }
        val isDone = form_isdone_checkbox.isChecked
        if (isDone && worker == null) {
            obligate(form_worker_picker_layout, getString(R.string.the_worker))
            hasError = true
        }
        if (hasError) {
            return
        }
        val option = step!!.option
        val result = ChecklistHolder()
        result.task = requireTask()
        result.step = PairHolder(step!!.code, step!!.name)
        result.option = option
        result.isDone = isDone
        result.worker = if (isDone) PairHolder(worker!!.code, worker!!.name) else null
        // A new item gets a fresh random guid. An edited item keeps its guid so that the caller
        // can match it.
        result.guid = if (viewMode == ViewMode.Create) UUID.randomUUID().toString() else guid
        trackEvent(TrackerEvent.INCLUDED_CHECKLIST_ITEM)
        // For example, option 2 on a done step opens the answers screen. Option 0, or a step not
        // done, returns the item directly.
        if (option > 0 && isDone) {
            val intent = Intent(this, ChecklistAnswersActivity::class.java)
            intent.putExtra("checklist", result as Parcelable?)
            intent.putExtra("memory", memory as Parcelable?)
            startActivityForResult(intent, RESULT_FROM_ANSWER)
        } else {
            val intent = Intent()
            intent.putExtra("checklist", result as Parcelable?)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the answers screen's data as this screen's result. If that screen is cancelled,
        // this form stays open.
        if (requestCode == RESULT_FROM_ANSWER && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun hideActionBar(): Boolean = false

    companion object {
        /**
         * Request code tying onActivityResult to the answers screen started in onSave.
         */
        private const val RESULT_FROM_ANSWER = 1
    }
}
