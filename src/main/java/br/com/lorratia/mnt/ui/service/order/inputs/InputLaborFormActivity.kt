/*
 * Android form screen for creating or editing one labor input of a service order: the worker,
 * task, start and end dates, duration, done flag with a percent bar, note, linked occurrences and
 * whether a calendar is used. onCreate reads an optional LaborHolder extra. If one is present, it
 * fills the form and picks Edit mode, or Create mode for a conflicting input. If none is present,
 * it pre-fills the worker from the current branch. Only after that do the permission rules and the
 * listeners get applied, so the values set programmatically do not fire the checkbox listener.
 * onSave validates the form, builds a new LaborHolder and hands it back as "result" with
 * RESULT_OK. The occurrence list goes to OccurrencesActivity and comes back from it through
 * onActivityResult.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission.DONE_INPUT_LABOR
import br.com.lorratia.mnt.services.business.PortalTreePermission.OCCURRENCES
import br.com.lorratia.mnt.services.business.PortalTreePermission.PREV_INPUT_LABOR
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.business.SessionService.hasPermission
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.input.Worker
import br.com.lorratia.mnt.ui.components.spinner.UseCalendarSpinner
import br.com.lorratia.mnt.ui.contract.composer.InputLaborFormContract
import br.com.lorratia.mnt.ui.fragment.picker.WorkerPickerDialogFragment
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesActivity
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesArgs
import butterknife.OnClick
import butterknife.OnFocusChange
import com.google.android.material.textfield.TextInputLayout
import java.util.Date
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import timber.log.Timber

/**
 * startDate, endDate, amount, task, guid and viewMode are used here without being declared, so
 * they come from DateRangeInputFormActivity or the contract; this class only reads and assigns
 * them.
 */
class InputLaborFormActivity : DateRangeInputFormActivity(), InputLaborFormContract {

    /* Properties */
    lateinit var familyCode: String
    /**
     * When true, the duration field is hidden and cleared, and a zero amount stops being a
     * validation error in onSave. It is changed only through setCalendar and is saved into the
     * result holder.
     */
    private var useCalendar: Boolean = false

    /* Vars */
    private var worker: Worker? = null

    // Contract implementation
    override val pickers: List<EditText> by lazy {
        // The view lookup is lazy, so findViewById runs on first access rather than at
        // construction, before any layout exists.
        return@lazy listOf(
                findViewById<EditText>(R.id.form_task_picker),
                findViewById<EditText>(R.id.form_labor_picker),
                findViewById<EditText>(R.id.form_startdate_picker),
                findViewById<EditText>(R.id.form_enddate_picker))
    }
    override val layoutId: Int? get() = R.layout.activity_form_input_labor
    override val screenTitle: String get() = getString(R.string.labor)
    /**
     * The getter builds a new list on every access, so it always reflects the current worker and
     * dates.
     */
    override val fieldInstances: MutableList<Any?>
        get() = mutableListOf(worker, startDate, endDate)
    override val trackerDeleteEvent: TrackerEvent = TrackerEvent.DELETED_LABOR

    /**
     * This list is filled from the edited holder in feed, replaced wholesale by the occurrences
     * screen's result, passed to that screen as its argument, and saved into the output holder.
     */
    private var occurrences: ArrayList<OccurrenceHolder> = arrayListOf()

    /* Inherent life cycles */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Obtain the passed information */
        val labor = intent.getParcelableExtra<LaborHolder>(LABOR_KEY)
        // A missing extra becomes an empty family code, which is still passed on to the
        // occurrences screen.
        familyCode = intent.getStringExtra(EXTRA_FAMILY_CODE) ?: String()

        when {
            // A holder extra means an existing input is being opened, so the form is filled from
            // it rather than from the session.
            labor != null -> {
                /* Moving the focus to the dummy view */
                findViewById<LinearLayout>(R.id.dummy).requestFocus()

                // feed sets the done checkbox before bindEvents attaches its listener, so the
                // listener never fires for this value. The done views and the percent must
                // therefore be shown here directly. For example, a percent of 75.6 is truncated to
                // 75 and displayed as "75%".
                if (labor.isDone) {
                    /* Forcing the seekBar to assume the value of the 'percent' */
                    showDoneComponents()
                    findViewById<TextView>(R.id.text_percent).text = "%s%%".format(labor.percent.toInt())
                    findViewById<SeekBar>(R.id.seek_percent).progress = labor.percent.toInt()
                }

                /* A conflicting input is opened in creation mode */
                viewMode = when (intent.getBooleanExtra(EXTRA_CONFLICT, false)) {
                    true -> ViewMode.Create
                    false -> ViewMode.Edit
                }

                /* Subtitle of edition */
                supportActionBar?.subtitle = getString(R.string.input_edition)

                /* Populating form */
                feed(labor)

                /* Done checkbox state for the loaded holder */
                disableCheckboxForIsDone()
            }
            else -> {
                /* Populating the worker */
                fillWorker()
            }
        }

        /* Managing permissions */
        managePermissions()

        /* Binding events */
        bindEvents()

        /* Binding calendar spinner */
        bindSpinnerCalendar(labor)
    }

    /**
     * Pre-fills the worker only when the current branch has both a worker code and a worker name.
     * For example, code 7 and name "mech" yield the picker text "7 - MECH". If either value is
     * missing, the worker stays null and onSave will flag the field as required.
     */
    private fun fillWorker() {
        /* Obtaining the worker of the current branch */
        val currentBranch = SessionService.currentBranch()

        currentBranch
                .let {
                    // Both values must be present; a single null leaves the picker empty.
                    when (it.workerCode != null && it.workerName != null) {
                        false -> null
                        true -> Worker().apply {
                            code = it.workerCode!!
                            name = it.workerName!!.uppercase()
                        }
                    }
                }
                .let {
                    when(it) {
                        null -> Unit
                        else -> {
                            // Setting the field as well as the text matters because onSave
                            // validates the field, not what the picker displays.
                            this.worker = it
                            findViewById<EditText>(R.id.form_labor_picker).setText("${it.code} - ${it.name}")
                        }
                    }
                }

    }

    /**
     * Applies three checks in order. Without PREV_INPUT_LABOR, every editable field is disabled.
     * Without DONE_INPUT_LABOR, the done checkbox is disabled. With only DONE_INPUT_LABOR, the
     * checkbox is forced on and locked and the fields are re-enabled, so such a user can only
     * record done inputs. This runs before bindEvents, so forcing the checkbox does not trigger
     * its listener.
     */
    private fun managePermissions() {
        /* Check if can modify */
        when {
            hasPermission(PREV_INPUT_LABOR) -> Unit
            else -> {
                Util.disable(findViewById(R.id.form_task_picker))
                Util.disable(findViewById(R.id.form_labor_picker))
                Util.disable(findViewById(R.id.form_startdate_picker))
                Util.disable(findViewById(R.id.form_enddate_picker))
                Util.disable(findViewById(R.id.form_amount_text))
                Util.disable(findViewById(R.id.seek_percent))
                Util.disable(findViewById(R.id.note))
            }
        }

        /* Check if can mark is done */
        when {
            hasPermission(DONE_INPUT_LABOR) -> Unit
            else -> Util.disable(findViewById(R.id.form_isdone_checkbox))
        }

        /* Check conflict between prev and done */
        when {
            // This case undoes the blanket disabling from the first check, which is why that check
            // has to run first.
            !hasPermission(PREV_INPUT_LABOR) && hasPermission(DONE_INPUT_LABOR) -> {
                Util.disable(findViewById(R.id.form_isdone_checkbox))

                findViewById<CheckBox>(R.id.form_isdone_checkbox).apply { isChecked = true }

                // It is called explicitly because the checkbox listener is not attached yet.
                showDoneComponents()

                Util.enable(findViewById(R.id.seek_percent))
                Util.enable(findViewById(R.id.form_task_picker))
                Util.enable(findViewById(R.id.form_labor_picker))
                Util.enable(findViewById(R.id.form_startdate_picker))
                Util.enable(findViewById(R.id.form_enddate_picker))
                Util.enable(findViewById(R.id.form_amount_text))
                Util.enable(findViewById(R.id.seek_percent))
                Util.enable(findViewById(R.id.note))
            }
            else -> Unit
        }
    }

    /**
     * Shows the percent views. The occurrences button appears only when the user has the
     * OCCURRENCES permission and the feature is supported.
     */
    private fun showDoneComponents() {
        listOf(
                findViewById<TextView>(R.id.seek_label),
                findViewById<SeekBar>(R.id.seek_percent),
                findViewById<TextView>(R.id.text_percent)
        ).forEach { it.visible() }

        when {
            hasPermission(OCCURRENCES) && FeatureSupportService.hasSupportForOccurrences() -> {
                findViewById<Button>(R.id.button_occurrences).visible()
            }
            else -> Unit
        }
    }

    /**
     * Hides the occurrences button together with the percent views, whatever the permission.
     */
    private fun hideDoneComponents() {
        listOf(
                findViewById<TextView>(R.id.seek_label),
                findViewById<SeekBar>(R.id.seek_percent),
                findViewById<TextView>(R.id.text_percent),
                findViewById<Button>(R.id.button_occurrences))
            .forEach { it.gone() }
    }

    /**
     * These listeners are attached after feed and managePermissions, so the values those steps set
     * raise no events.
     */
    private fun bindEvents() {
        /* Binding events that cannot be made directly through the ButterKnife */
        bindSeekPercent()
        bindCheckIsDone()
        bindBtnOccurrences()
    }

    private fun bindSeekPercent() {
        findViewById<SeekBar>(R.id.seek_percent)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // fromUser is ignored, so programmatic changes also refresh the label;
                    // resetting the progress to 0 shows "0%".
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        findViewById<TextView>(R.id.text_percent).text = "%s%%".format(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })
    }

    private fun bindCheckIsDone() {
        findViewById<CheckBox>(R.id.form_isdone_checkbox)
                .setOnCheckedChangeListener { _, isChecked ->
                    /* when is checked / unchecked */
                    when(isChecked) {
                        true -> showDoneComponents()
                        else -> {
                            // Unchecking resets the progress to 0, so an input that is not done is
                            // saved with percent 0.
                            hideDoneComponents()
                            findViewById<TextView>(R.id.text_percent).text = "0%"
                            findViewById<SeekBar>(R.id.seek_percent).progress = 0
                        }
                    }
                }
    }

    private fun bindBtnOccurrences() {
        // The request code sends the edited list back through onActivityResult.
        findViewById<Button>(R.id.button_occurrences).setOnClickListener () {
            startActivityForResult(forOccurrencesActivity(
                    this,
                    OccurrencesArgs(familyCode, occurrences)
            ), RESULT_FROM_OCCURRENCES)
        }
    }

    /**
     * setCalendar() first resets useCalendar to false. If the feature is unsupported, the spinner
     * is hidden and the method returns before showOrHideFields, so the flag stays false.
     */
    private fun bindSpinnerCalendar(labor: LaborHolder?) {
        setCalendar()

        /* Case not exists support for calendar */
        if (!FeatureSupportService.hasSupportCalendar()) {
            findViewById<UseCalendarSpinner>(R.id.spinner_calendar).gone()
            return
        }

        findViewById<UseCalendarSpinner>(R.id.spinner_calendar).visible()
        // Starts from false, which covers new inputs and conflicting inputs opened in Create mode.
        findViewById<UseCalendarSpinner>(R.id.spinner_calendar).setCurrentValue(false)

        when(viewMode) {
            // Only Edit mode restores the holder's flag, and a null flag counts as false.
            ViewMode.Edit -> labor?.let {
                setCalendar(it.useCalendar ?: false)
                findViewById<UseCalendarSpinner>(R.id.spinner_calendar).setCurrentValue(it.useCalendar)
            }
            else -> Unit
        }

        // Syncs the duration field with the flag now; the listener keeps it in sync on later
        // selections.
        showOrHideFields()

        findViewById<UseCalendarSpinner>(R.id.spinner_calendar).setOnSelectListener {
            setCalendar(it)
            showOrHideFields()
        }
    }

    private fun showOrHideFields() {
        when (useCalendar) {
            true -> {
                // The amount text is cleared before the field is hidden, so no stale duration
                // remains behind the hidden field.
                findViewById<EditText>(R.id.form_amount_text).setText("")
                findViewById<TextInputLayout>(R.id.form_amount_text_layout).gone()
            }
            else -> {
                findViewById<TextInputLayout>(R.id.form_amount_text_layout).visible()
            }
        }
    }

    private fun setCalendar(status: Boolean = false) {
        this.useCalendar = status
    }

    /**
     * Builds the occurrences screen's intent with the args stored under the extra key "argsKey".
     */
    private fun forOccurrencesActivity(context: Context, args: OccurrencesArgs): Intent =
            Intent(context, OccurrencesActivity::class.java).apply { putExtra("argsKey", args) }

    /**
     * Requires holder.item to have a non-null code and name; otherwise the !! operators throw.
     */
    private fun feed(holder: LaborHolder) {

        val workerHolder = Worker().apply {
            code = holder.item.code!!
            name = holder.item.name!!
        }

        /* Input formatting */
        val startDate = holder.startDate?.toCalendar()?.time?.let { Transformer.toBrazilianDate(it) } ?: String()
        val endDate = holder.endDate?.toCalendar()?.time?.let { Transformer.toBrazilianDate(it) } ?: String()
        // The stored amount is shown only when both dates exist; otherwise the duration field is
        // given empty text.
        val interval = when (holder.startDate != null && holder.endDate != null) {
            true -> holder.amount.toString()
            else -> String()
        }

        /* Populating values */
        task = holder.task
        worker = workerHolder
        this.startDate = holder.startDate
        this.endDate = holder.endDate
        this.guid = holder.guid

        // Items are appended to the existing list rather than replacing it; onCreate calls feed
        // only once.
        holder.occurrences.forEach {
            (this.occurrences).add(it)
        }

        findViewById<EditText>(R.id.form_task_picker)
                .setText("${holder.task.code} - ${holder.task.name}")

        findViewById<EditText>(R.id.form_labor_picker)
                .setText("${holder.item.code} - ${holder.item.name}")

        findViewById<EditText>(R.id.form_startdate_picker).setText(startDate)
        findViewById<EditText>(R.id.form_enddate_picker).setText(endDate)
        // The checkbox is set before its listener is bound, so no show or hide runs here.
        findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked = holder.isDone
        findViewById<EditText>(R.id.note).setText(holder.note)

        setInputAmount(interval)
    }

    /**
     * The keyboard is hidden on both focus gain and focus loss, but the picker dialog opens only
     * when focus is gained.
     */
    @OnFocusChange(R.id.form_labor_picker)
    fun onSelectLabor(hasFocus: Boolean) {
        hideKeyboard()
        if (!hasFocus) return

        WorkerPickerDialogFragment().apply {
            // The method reference resolves to the Worker overload, which receives the picked
            // worker.
            setOnSelectListener(this@InputLaborFormActivity::onSelectLabor)
            show(supportFragmentManager, "DialogLabor")
        }
    }

    /**
     * A tap on an already focused picker raises no focus change, so a click opens the dialog
     * through the same path.
     */
    @OnClick(R.id.form_labor_picker)
    fun onClickLabor() = onSelectLabor(true)

    /**
     * Validates in stages: task, then the required fields, then the done date. It returns early on
     * any failure; on success it builds the result holder and finishes.
     */
    override fun onSave() {
        /* Getting all form data */
        val laborHolder: LaborHolder? = intent.getParcelableExtra(LABOR_KEY)
        // This is the done state of the holder that was opened, not the current checkbox value.
        val isDone = laborHolder?.isDone ?: false

        val isInvalid = when {
            // && binds tighter than ||, so this reads as (done-only user in Create mode) or (Edit
            // mode of an input that is not done). In both branches isInvalid carries the result of
            // invalidateTask.
            !hasPermission(PREV_INPUT_LABOR) && hasPermission(DONE_INPUT_LABOR) && viewMode == ViewMode.Create || viewMode == ViewMode.Edit && !isDone -> {
                findViewById<CheckBox>(R.id.form_isdone_checkbox).isEnabled = true
                invalidateTask()
            }
            else -> invalidateTask()
        }

        /* Validating required fields */
        val correctedInvalid = this.worker.run {
            when(this) {
                null -> {
                    obligate(findViewById<TextInputLayout>(R.id.form_labor_picker_layout), getString(R.string.the_labor))
                    true
                }
                else -> isInvalid
            }
        }.run {
            // A zero duration counts as missing only when no calendar is used.
            when (this@InputLaborFormActivity.amount == 0.0 && !useCalendar) {
                true -> {
                    obligate(findViewById<TextInputLayout>(R.id.form_amount_text_layout), getString(R.string.the_duration))
                    true
                }
                else -> this
            }
        }.run {
            when (this@InputLaborFormActivity.startDate) {
                null -> {
                    obligate(findViewById<TextInputLayout>(R.id.form_startdate_picker_layout), getString(R.string.the_initial_date))
                    true
                }
                else -> this
            }
        }.run {
            when (this@InputLaborFormActivity.endDate) {
                null -> {
                    obligate(findViewById<TextInputLayout>(R.id.form_enddate_picker_layout), getString(R.string.the_final_date))
                    true
                }
                else -> this
            }
        }

        // Stops here so that the code below can rely on worker and endDate being non-null.
        if (correctedInvalid) return

        /* Validating when status is done */
        val calcuateTime = endDate?.toCalendar()?.time!!

        /* A done input cannot end after now */
        val isDateInFuture = calcuateTime.after(Date())
        val isMarkedDone = findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked
        if (isDateInFuture && isMarkedDone) {
            error(getString(R.string.when_input_is_done_before_now))
            return
        }

        /* Organizing the data */
        val operation = extractPendingOperation(laborHolder)
        // These keys are copied from the opened holder; for a new input they are all null.
        val sequence = laborHolder?.sequence
        val taskSequence = laborHolder?.taskSequence
        val mostRecentLabor = laborHolder?.keyTask
        val mostRecentInput = laborHolder?.keyCode
        val guid = extractGuid()

        val task = requireTask()
        // The worker is non-null here, because a null worker made correctedInvalid true.
        val itemTypeTask = PairHolder(worker!!.code, worker!!.name)
        val amount = this.amount
        val startDate = this.startDate
        val endDate = this.endDate
        val isCompleted = findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked
        val note = findViewById<TextView>(R.id.note).text.toString()
        // The progress is an Int from 0 to the bar maximum, stored as a Float; it is 0 when the
        // input is not done.
        val percent = findViewById<SeekBar>(R.id.seek_percent).progress.toFloat()

        /* Generating the correct output */
        val holder = LaborHolder(
            item = itemTypeTask,
            task = task,
            guid = guid,
            operation = operation,
            sequence = sequence,
            keyTask = mostRecentLabor,
            keyCode = mostRecentInput,
            taskSequence = taskSequence,
            startDate = startDate,
            endDate = endDate,
            amount = amount,
            isDone = isCompleted,
            percent = percent,
            note = note,
            occurrences = occurrences,
            useCalendar = useCalendar
        )

        // The caller reads the new holder under the extra key "result".
        val intent = Intent().apply { putExtra("result", holder) }

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onSelectLabor(labor: Worker) {
        this.worker = labor
        // Clears the required-field error that onSave may have set on the worker picker.
        findViewById<TextInputLayout>(R.id.form_labor_picker_layout).error = null
        findViewById<EditText>(R.id.form_labor_picker).setText("${labor.code} - ${labor.name}")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results that the shared check rejects leave the occurrence list untouched.
        if (shouldIgnoreResult(requestCode, resultCode, data)) return

        when {
            requestCode == RESULT_FROM_OCCURRENCES -> {
                // A missing payload is logged and ignored; otherwise the returned list replaces
                // the current one.
                OccurrencesActivity.extractResult(data).let {
                    when(it) {
                        null -> {
                            Timber.d("Response not received")
                            return
                        }
                        else -> this.occurrences = it.data
                    }
                }
            }
        }
    }

    /**
     * In Edit mode, a holder the user cannot manage gets the menu without delete: one that is not
     * done while PREV_INPUT_LABOR is missing, or one that is done while DONE_INPUT_LABOR is
     * missing. In Create mode, that choice is not used: a conflicting input gets menu_edit_save
     * and a new one gets menu_save.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE)
        val holderInCaseOfEdit: LaborHolder? = intent.getParcelableExtra(LABOR_KEY)

        when (
            holderInCaseOfEdit != null && (
                !hasPermission(PREV_INPUT_LABOR) && !holderInCaseOfEdit.isDone ||
                !hasPermission(DONE_INPUT_LABOR) && holderInCaseOfEdit.isDone
            )
        ) {
            true -> R.menu.menu_edit_save_cannot_delete
            else -> R.menu.menu_edit_save
        }.let {
            when(viewMode) {
                ViewMode.Create -> when(intent.getBooleanExtra(EXTRA_CONFLICT, false)) {
                    true -> inflater.inflate(R.menu.menu_edit_save, menu)
                    else -> inflater.inflate(R.menu.menu_save, menu)
                }
                else -> inflater.inflate(it, menu)
            }
        }

        return true
    }

    /* Object */
    companion object {
        /**
         * This request code is shared by bindBtnOccurrences and onActivityResult; both sides must
         * keep the same value.
         */
        private const val RESULT_FROM_OCCURRENCES = 1
        private const val LABOR_KEY = "labor"
        private const val EXTRA_CONFLICT = "conflict"
        private const val EXTRA_FAMILY_CODE = "family_code"
    }
}
