/*
 * Form screen, built on DateRangeInputFormActivity, for creating or editing a third-party input
 * with its task, part, amount, date range, done flag and note. On create it applies permission
 * gating first. Then, if a ThirdPartHolder arrived under THIRD_PART_KEY, it switches to edit mode,
 * fills the fields from it, and disables them when a warehouse request or a nonzero quotation
 * exists. The picker dialog reports the chosen part back through onSelectThirdPart. onSave
 * validates, rebuilds a holder that keeps the original's identifiers, and returns it with
 * RESULT_OK.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.widget.EditText
import android.widget.Toast

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.sync.model.input.ThirdPart
import br.com.lorratia.mnt.ui.contract.composer.InputThirdPartFormContract
import br.com.lorratia.mnt.ui.fragment.picker.ThirdPartPickerDialogFragment

import butterknife.OnClick
import butterknife.OnFocusChange

import java.util.Date

import kotlinx.android.synthetic.main.activity_form_input_thirdpart.*

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class InputThirdPartFormActivity : DateRangeInputFormActivity(), InputThirdPartFormContract {
    /**
     * Chosen part, set by feed or the picker dialog; onSave refuses to finish while it is null.
     */
    private var thirdPart: ThirdPart? = null

    /**
     * Quotation from the edited holder; any nonzero value keeps canExecuteMenuAction false.
     */
    private var quotation: Double? = null

    override val layoutId: Int?
        get() = R.layout.activity_form_input_thirdpart

    override val screenTitle: String
        get() = getString(R.string.third_part)

    /**
     * The getter builds a new list on each read, so it always holds the current part and dates.
     */
    override val fieldInstances: MutableList<Any?>
        get() = mutableListOf(thirdPart, startDate, endDate)

    /**
     * lazy defers the synthetic view lookups until first access, since no layout exists while the
     * activity is being constructed.
     */
    override val pickers: List<EditText> by lazy {
        listOf(form_task_picker,
            form_thirdpart_picker,
            form_startdate_picker,
            form_enddate_picker)
    }

    override val trackerDeleteEvent: TrackerEvent
        get() = TrackerEvent.DELETED_THIRD_PART

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before feed, so the warehouse and quotation blocks below can still disable fields
        // that the permissions left enabled.
        managePermissions()
        val self = intent.getParcelableExtra<ThirdPartHolder>(THIRD_PART_KEY)
        self?.apply {
            supportActionBar?.subtitle = getString(R.string.input_edition)
            viewMode = ViewMode.Edit
            // Focus moves to dummy first; if the part picker held focus, its focus handler would
            // open the picker dialog.
            dummy.requestFocus()
            feed(this)
            disableCheckboxForIsDone()
            blockIfWarehouseRequest(warehouseRequest)
            blockIfQuotation(quotation)
            fieldsSaSc(this.saNum, isDone, findViewById<EditText>(R.id.numSa), findViewById<EditText>(R.id.itemSa))
            fieldsSaSc(this.scNum, isDone, findViewById<EditText>(R.id.numSc), findViewById<EditText>(R.id.itemSc))
        }
        // Hidden in every mode, but its checked state, possibly set by managePermissions or feed,
        // is still saved as the done flag.
        form_isdone_checkbox.gone()
    }

    private fun disableAllFields() {
        Util.disable(form_task_picker)
        Util.disable(form_thirdpart_picker)
        Util.disable(form_amount_text)
        Util.disable(form_startdate_picker)
        Util.disable(form_enddate_picker)
        Util.disable(note)
        Util.disable(form_isdone_checkbox)
    }

    /**
     * Null and 0.0 both count as no quotation, so only a positive or negative value blocks menu
     * actions.
     */
    override fun canExecuteMenuAction() = super.canExecuteMenuAction() && isNullOrZero(quotation)

    private fun blockIfQuotation(quotation: Double?) {
        this.quotation = quotation
        if (!isNullOrZero(quotation)) {
            disableAllFields()
            Toast.makeText(this, getString(R.string.exists_quotation), Toast.LENGTH_LONG).show()
        }
    }

    private fun blockIfWarehouseRequest(warehouseRequest: String?) {
        this.warehouseRequest = warehouseRequest
        // An empty string is treated the same as no warehouse request.
        if (warehouseRequest != null && warehouseRequest.isNotEmpty()) {
            disableAllFields()
            Toast.makeText(this, getString(R.string.exists_warehouse_request, warehouseRequest), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Without PREV all fields are disabled. Without PREV but with DONE, every field is re-enabled
     * and the done box is checked, so the input is saved as done. With PREV, nothing changes here.
     */
    private fun managePermissions() {
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_THIRDPART)) disableAllFields()
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_THIRDPART)
            && SessionService.hasPermission(PortalTreePermission.DONE_INPUT_THIRDPART)) {
            Util.disable(form_isdone_checkbox)
            form_isdone_checkbox.isChecked = true
            Util.enable(form_task_picker)
            Util.enable(form_thirdpart_picker)
            Util.enable(form_amount_text)
            Util.enable(form_startdate_picker)
            Util.enable(form_enddate_picker)
            Util.enable(note)
            Util.enable(form_isdone_checkbox)
        }
    }

    private fun feed(self: ThirdPartHolder) {
        val part = ThirdPart().apply {
            // The !! throws if the holder's item lacks a code or name; a missing store becomes an
            // empty string.
            code = self.item.code!!
            name = self.item.name!!
            store = self.store ?: ""
        }
        task = self.task
        thirdPart = part
        startDate = self.startDate
        endDate = self.endDate
        guid = self.guid
        form_task_picker.setText(Util.combine(self.task.code, self.task.name))
        form_thirdpart_picker.setText(Util.combine(self.item.code, self.item.name))
        // The !! throws when the holder has no start date, and the next line does the same for the
        // end date.
        form_startdate_picker.setText(Transformer.toBrazilianDate(self.startDate?.toCalendar()?.time!!))
        form_enddate_picker.setText(Transformer.toBrazilianDate(self.endDate?.toCalendar()?.time!!))
        form_isdone_checkbox.isChecked = self.isDone
        note.setText(self.note)
        setInputAmount(Util.str(self.amount))
        self.saNum?.apply { findViewById<EditText>(R.id.numSa).setText(this) }
        self.scNum?.apply { findViewById<EditText>(R.id.numSc).setText(this) }
        self.saItem?.apply { findViewById<EditText>(R.id.itemSa).setText(this) }
        self.scItem?.apply { findViewById<EditText>(R.id.itemSc).setText(this) }
    }

    @OnFocusChange(R.id.form_thirdpart_picker)
    fun onSelectThirdPart(hasFocus: Boolean) {
        // The keyboard is hidden on both gaining and losing focus, but the dialog opens only on
        // gain.
        hideKeyboard()
        if (!hasFocus) return

        ThirdPartPickerDialogFragment().apply {
            // The method reference resolves to the ThirdPart overload below, not to this Boolean
            // one.
            setOnSelectListener(this@InputThirdPartFormActivity::onSelectThirdPart)
            show(supportFragmentManager, "DialogThirdPart")
        }
    }

    @OnClick(R.id.form_startdate_picker)
    override fun onClickStartDate() = onSelectStartDate(true)

    @OnClick(R.id.form_enddate_picker)
    override fun onClickEndDate() = onSelectEndDate(true)

    /**
     * Needed because tapping an already focused field fires no focus change, so without it a
     * second tap would not reopen the dialog.
     */
    @OnClick(R.id.form_thirdpart_picker)
    fun onClickThirdPart() = onSelectThirdPart(true)

    override fun onSave() {
        // Every check runs before returning, so all missing fields are marked in one pass.
        var invalid = invalidateTask()
        if (thirdPart == null) {
            obligate(form_thirdpart_picker_layout, getString(R.string.the_thirdparty))
            invalid = true
        }
        // Only exactly 0.0 is flagged here.
        if (amount == 0.0) {
            obligate(form_amount_text_layout, getString(R.string.the_quantity))
            invalid = true
        }
        if (startDate == null) {
            obligate(form_startdate_picker_layout, getString(R.string.the_initial_date))
            invalid = true
        }

        if (endDate == null) {
            obligate(form_enddate_picker_layout, getString(R.string.the_final_date))
            invalid = true
        }
        if (invalid) return

        // A done input must not end after the current moment. For example, an end date of tomorrow
        // with done checked shows the error and returns no result.
        if (endDate?.toCalendar()?.time!!.after(Date()) && form_isdone_checkbox.isChecked) {
            error(getString(R.string.when_input_is_done_before_now))
            return
        }

        // The original holder is read again so sequence and key values and the SA and SC numbers
        // and items carry over; they are null for a new input.
        val self: ThirdPartHolder? = intent.getParcelableExtra(THIRD_PART_KEY)
        val holder = ThirdPartHolder(
            PairHolder(thirdPart!!.code, thirdPart!!.name),
            requireTask(),
            extractGuid(),
            extractPendingOperation(self),
            self?.sequence,
            self?.keyTask,
            self?.keyCode,
            self?.taskSequence,
            amount,
            startDate,
            endDate,
            form_isdone_checkbox.isChecked,
            note.text.toString(),
            store = thirdPart?.store,
            saNum = self?.saNum,
            saItem = self?.saItem,
            scNum = self?.scNum,
            scItem = self?.scItem
        )
        // The caller receives the holder under the "result" key; finish closes the form right
        // after the result is set.
        Intent().apply {
            putExtra("result", holder)
            setResult(Activity.RESULT_OK, this)
            finish()
        }
    }

    override fun onSelectThirdPart(thirdPart: ThirdPart) {
        this.thirdPart = thirdPart
        // Shown as "code - name"; clearing the error removes the mark left by an earlier failed
        // save.
        form_thirdpart_picker.setText("${thirdPart.code} - ${thirdPart.name}")
        form_thirdpart_picker_layout.error = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE)
        val self: ThirdPartHolder? = intent.getParcelableExtra(THIRD_PART_KEY)
        // Without the permission matching the input's done state, deleting is not offered
        val otherMenuRes = if (self != null && ((!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_THIRDPART)
                    && !self.isDone)
                    || (!SessionService.hasPermission(PortalTreePermission.DONE_INPUT_THIRDPART)
                    && self.isDone)))
            R.menu.menu_edit_save_cannot_delete
        else
            R.menu.menu_edit_save
        // A create opened with the conflict flag gets the full edit/save menu; other creates get
        // only save.
        if (viewMode == ViewMode.Create && intent.getBooleanExtra("conflict", false))
            inflater.inflate(R.menu.menu_edit_save, menu)
        else inflater.inflate(if (viewMode == ViewMode.Create) R.menu.menu_save else otherMenuRes, menu)
        return true
    }

    companion object {
        /**
         * Extra key used both for the holder passed in for editing and when rereading it in onSave
         * and the menu.
         */
        const val THIRD_PART_KEY = "thirdPart"
    }
}
