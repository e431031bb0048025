/*
 * Creates or edits one tool input entry for a service order task and returns it to the calling
 * screen. onCreate applies the permission rules to the fields, then requires the "family_code"
 * extra; when a ToolHolder arrives under the "tool" extra, it switches to edit mode and fills the
 * form from it. The tool is chosen through a picker dialog that calls back onSelectTool(Tool), and
 * occurrences are edited in OccurrencesActivity and come back through onActivityResult. onSave
 * checks the required fields and the done-date rule, then builds a new ToolHolder from the form
 * plus the original holder's keys and returns it with RESULT_OK under "result".
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.input.Tool
import br.com.lorratia.mnt.ui.contract.composer.InputToolFormContract
import br.com.lorratia.mnt.ui.fragment.picker.ToolPickerDialogFragment
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesActivity
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesArgs
import butterknife.OnCheckedChanged
import butterknife.OnClick
import butterknife.OnFocusChange
import com.google.android.material.textfield.TextInputLayout
import net.steamcrafted.materialiconlib.MaterialMenuInflater
import timber.log.Timber
import java.util.Date

class InputToolFormActivity : DateRangeInputFormActivity(), InputToolFormContract {

    companion object {
        /**
         * Request code for the occurrences screen, matched again in onActivityResult.
         */
        private const val RESULT_FROM_OCCURRENCES = 1
        /**
         * Extra key that is read in onCreate, onSave and onCreateOptionsMenu; a holder under this
         * key means the form is editing an existing entry.
         */
        private const val TOOL_KEY = "tool"
    }

    override val layoutId: Int? get() = R.layout.activity_form_input_tool

    /**
     * Built anew on each read, so it always holds the current tool and dates.
     */
    override val fieldInstances: MutableList<Any?> get() = mutableListOf(
        tool, startDate, endDate
    )

    /**
     * Resolved on first use through findViewById, so it must not be read before the content view
     * is in place.
     */
    override val pickers: List<EditText> by lazy {
        listOf(
            findViewById(R.id.form_task_picker),
            findViewById(R.id.form_tool_picker),
            findViewById(R.id.form_startdate_picker),
            findViewById(R.id.form_enddate_picker)
        )
    }

    private var tool: Tool? = null

    /**
     * Starts empty, is filled by feed, and is replaced as a whole by the occurrences screen's
     * result; it is passed both to that screen and into the saved holder.
     */
    private var occurrences = arrayListOf<OccurrenceHolder>()
    /**
     * Set in onCreate from the "family_code" extra and forwarded to the occurrences screen.
     */
    lateinit var familyCode: String

    protected override val trackerDeleteEvent = TrackerEvent.DELETED_TOOL

    override val screenTitle: String get() {
        return getString(R.string.tools)
    }

    /**
     * Blank or whitespace-only text gives null, which onSave reports as a missing resource
     * quantity; any other text is parsed with toInt.
     */
    private fun getResourceAmount(): Int? {
        val text = findViewById<EditText>(R.id.form_resourceamount_text)
            .text.toString()

        return if (text.isBlank()) {
            null
        } else {
            text.toInt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before feed, so in edit mode the stored isDone value from feed replaces any
        // checkbox state set here.
        managePermissions()

        val t = (intent.getParcelableExtra(TOOL_KEY) as ToolHolder?)
        if (t != null) {
            supportActionBar?.subtitle = getString(R.string.input_edition)
            viewMode = ViewMode.Edit
            // Focus is parked on a placeholder view so that no picker gains focus first; the tool
            // picker opens its dialog whenever it gains focus.
            findViewById<LinearLayout>(R.id.dummy).requestFocus()
            feed(t)
            disableCheckboxForIsDone()
        }

        // The `!!` throws when the extra is absent, in both create and edit mode.
        familyCode = intent.getStringExtra("family_code")!!

        // Same rule as onIsDoneChanged: the occurrences button appears only for a done entry when
        // the user has the occurrences permission and the feature is supported.
        if (findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked &&
            SessionService.hasPermission(PortalTreePermission.OCCURRENCES)
            && FeatureSupportService.hasSupportForOccurrences()
        ) {
            findViewById<Button>(R.id.button_occurrences).visible()
        }

        findViewById<Button>(R.id.button_occurrences)
            .setOnClickListener {
                // The current list goes out, and the edited list comes back through
                // onActivityResult.
                startActivityForResult(
                    forOccurrencesActivity(
                        this,
                        OccurrencesArgs(familyCode, occurrences)
                    ), RESULT_FROM_OCCURRENCES
                )
            }
    }

    private fun forOccurrencesActivity(context: Context, args: OccurrencesArgs): Intent {
        val intent = Intent(context, OccurrencesActivity::class.java)
        intent.putExtra("argsKey", args)
        return intent
    }

    /**
     * Three cases: without either permission, the fields and the checkbox are disabled; with PREV
     * but not DONE, only the checkbox is disabled; with DONE but not PREV, the checkbox is locked
     * as checked and the fields are enabled again.
     */
    private fun managePermissions() {
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_TOOL)) {
            Util.disable(findViewById<EditText>(R.id.form_task_picker))
            Util.disable(findViewById<EditText>(R.id.form_startdate_picker))
            Util.disable(findViewById<EditText>(R.id.form_enddate_picker))
            Util.disable(findViewById<EditText>(R.id.form_amount_text))
            Util.disable(findViewById<EditText>(R.id.form_resourceamount_text))
            Util.disable(findViewById<EditText>(R.id.note))
        }
        if (!SessionService.hasPermission(PortalTreePermission.DONE_INPUT_TOOL)) {
            Util.disable(findViewById<CheckBox>(R.id.form_isdone_checkbox))
        }

        // This block runs after the first one and undoes its field disabling, so a user who may
        // only record done entries can still fill them in.
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_TOOL)
            && SessionService.hasPermission(PortalTreePermission.DONE_INPUT_TOOL)
        ) {
            Util.disable(findViewById<CheckBox>(R.id.form_isdone_checkbox))
            findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked = true

            Util.enable(findViewById<EditText>(R.id.form_task_picker))
            Util.enable(findViewById<EditText>(R.id.form_startdate_picker))
            Util.enable(findViewById<EditText>(R.id.form_enddate_picker))
            Util.enable(findViewById<EditText>(R.id.form_amount_text))
            Util.enable(findViewById<EditText>(R.id.form_resourceamount_text))
            Util.enable(findViewById<EditText>(R.id.note))
        }
    }

    /**
     * The tool's code and name, and the start and end dates, are asserted non-null, so a holder
     * missing any of them throws here.
     */
    private fun feed(self: ToolHolder) {
        tool = Tool().apply {
            code = self.item.code!!
            name = self.item.name!!
        }

        task = self.task

        startDate = self.startDate

        endDate = self.endDate

        guid = self.guid

        // Appends rather than replaces; feed runs only from onCreate, when the list is still
        // empty.
        self.occurrences.forEach { o -> occurrences.add(o) }

        findViewById<EditText>(R.id.form_task_picker).setText(Util.combine(self.task.code, self.task.name))
        findViewById<EditText>(R.id.form_tool_picker).setText(Util.combine(self.item.code, self.item.name))
        findViewById<EditText>(R.id.form_resourceamount_text).setText(Util.str(self.resourceAmount))
        findViewById<EditText>(R.id.form_startdate_picker).setText(Transformer.toBrazilianDate(self.startDate?.toCalendar()?.time!!))
        findViewById<EditText>(R.id.form_enddate_picker).setText(Transformer.toBrazilianDate(self.endDate?.toCalendar()?.time!!))
        findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked = self.isDone
        findViewById<EditText>(R.id.note).setText(self.note)

        setInputAmount(Util.str(self.amount))
    }

    @OnFocusChange(R.id.form_resourceamount_text)
    fun onResourceAmountFocusChange() {
        // Clears the error that onSave set through obligate.
        findViewById<TextInputLayout>(R.id.form_resourceamount_text_layout).error = null
    }

    @OnFocusChange(R.id.form_tool_picker)
    fun onSelectTool(hasFocus: Boolean) {
        // The keyboard is hidden whether focus is gained or lost.
        hideKeyboard()

        if (!hasFocus) return

        val fragment = ToolPickerDialogFragment()
        // The method reference resolves to the onSelectTool(Tool) overload.
        fragment.setOnSelectListener(this::onSelectTool)
        fragment.show(supportFragmentManager, "DialogTool")
    }

    @OnClick(R.id.form_tool_picker)
    fun onClickTool() {
        // A tap on a picker that already has focus fires no focus change, so the click opens the
        // dialog as well.
        onSelectTool(true)
    }

    @OnCheckedChanged(R.id.form_isdone_checkbox)
    fun onIsDoneChanged() {
        if (findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked &&
            SessionService.hasPermission(PortalTreePermission.OCCURRENCES) &&
            FeatureSupportService.hasSupportForOccurrences()
        ) {
            findViewById<Button>(R.id.button_occurrences).visible()
        } else {
            findViewById<Button>(R.id.button_occurrences).gone()
        }
    }

    override fun onSave() {
        // Each check below runs even after a failure, so every missing field is marked in a single
        // save attempt.
        var hasInvalidField = invalidateTask()

        if (tool == null) {
            obligate(findViewById<TextInputLayout>(R.id.form_tool_picker_layout), getString(R.string.the_tool))
            hasInvalidField = true
        }

        if (getResourceAmount() == null) {
            obligate(findViewById<TextInputLayout>(R.id.form_resourceamount_text_layout), getString(R.string.the_resource_quantity))
            hasInvalidField = true
        }

        // A zero quantity counts as missing: 0.0 is rejected, while 0.5 passes.
        if (amount == 0.0) {
            obligate(findViewById<TextInputLayout>(R.id.form_amount_text_layout), getString(R.string.the_quantity))
            hasInvalidField = true
        }

        if (startDate == null) {
            obligate(findViewById<TextInputLayout>(R.id.form_startdate_picker_layout), getString(R.string.the_initial_date))
            hasInvalidField = true
        }

        if (endDate == null) {
            obligate(findViewById<TextInputLayout>(R.id.form_enddate_picker_layout), getString(R.string.the_final_date))
            hasInvalidField = true
        }

        if (hasInvalidField) return

        // A done entry may not end in the future: an end date of tomorrow with the checkbox ticked
        // shows an error and does not save, while the same date unticked saves.
        if (endDate?.toCalendar()?.time!!.after(Date()) && findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked) {
            error(getString(R.string.when_input_is_done_before_now))
            return
        }

        // The original holder is read again so that its sequence and key fields carry over; in
        // create mode they are all null.
        val t = intent.getParcelableExtra(TOOL_KEY) as ToolHolder?

        val result = ToolHolder(
            PairHolder(tool!!.code, tool!!.name),
            requireTask(),
            extractGuid(),
            extractPendingOperation(t),
            t?.sequence,
            t?.keyTask,
            t?.keyCode,
            t?.taskSequence,
            amount,
            getResourceAmount()!!,
            startDate,
            endDate,
            findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked,
            findViewById<EditText>(R.id.note).text.toString(),
            occurrences
        )

        val intent = Intent()
        intent.putExtra("result", result)

        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onSelectTool(tool: Tool) {
        this.tool = tool

        // Clears any "required" error left from an earlier save attempt.
        findViewById<EditText>(R.id.form_tool_picker).setText("${tool.code} - ${tool.name}")
        findViewById<TextInputLayout>(R.id.form_tool_picker_layout).error = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (shouldIgnoreResult(requestCode, resultCode, data)) return

        when (requestCode) {
            RESULT_FROM_OCCURRENCES -> {
                val response = OccurrencesActivity.extractResult(data)
                if (response == null) {
                    Timber.d("Response not received")
                    return
                }

                // Replaces the list, so the next visit to the occurrences screen and the saved
                // holder both use the returned data.
                occurrences = response.data
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE)
        // When editing, the menu without delete is chosen if the user lacks permission for the
        // entry's state: a not-done entry without PREV_INPUT_TOOL, or a done entry without
        // DONE_INPUT_TOOL.
        val t = intent.getParcelableExtra(TOOL_KEY) as ToolHolder?

        val res = if (t != null &&
            (
                    (
                            !SessionService.hasPermission(PortalTreePermission.PREV_INPUT_TOOL) &&
                                    !t.isDone
                            )
                            || (
                            !SessionService.hasPermission(PortalTreePermission.DONE_INPUT_TOOL) &&
                                    t.isDone
                            )
                    )
        ) {
            R.menu.menu_edit_save_cannot_delete
        } else {
            R.menu.menu_edit_save
        }

        // A new entry flagged by the "conflict" extra gets the edit menu; any other new entry gets
        // the save-only menu, and edit mode uses the choice made above.
        if ((viewMode == ViewMode.Create) && intent.getBooleanExtra("conflict", false)) {
            menuInflater.inflate(R.menu.menu_edit_save, menu)
        } else {
            menuInflater
                .inflate(
                    if (viewMode == ViewMode.Create) {
                        R.menu.menu_save
                    } else {
                        res
                    },
                    menu
                )
        }

        return true
    }
}
