/*
 * Runs a form for creating or editing a speciality input on a service order. onCreate first
 * disables the fields when the session lacks the speciality permission; if a SpecialityHolder
 * arrived under SPECIALTY_KEY, it switches to edit mode and fills the fields from it. Choosing a
 * speciality opens a picker dialog whose callback stores the choice and shows it. onSave checks
 * every required field, builds a new SpecialityHolder that keeps the incoming holder's keys, and
 * returns it to the caller with RESULT_OK.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.SpecialityHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.input.Speciality
import br.com.lorratia.mnt.ui.contract.composer.InputSpecialityFormContract
import br.com.lorratia.mnt.ui.fragment.picker.SpecialityPickerDialogFragment

import butterknife.OnClick
import butterknife.OnFocusChange

import com.google.android.material.textfield.TextInputLayout

import java.util.Date

import net.steamcrafted.materialiconlib.MaterialMenuInflater

class InputSpecialityFormActivity : DateRangeInputFormActivity(), InputSpecialityFormContract {

    companion object {
        /**
         * Intent extra key read in onCreate, onSave and onCreateOptionsMenu; its absence means a
         * new input is being created.
         */
        private const val SPECIALTY_KEY = "speciality"
    }

    private var speciality: Speciality? = null
    /**
     * Resolved lazily on first access, so it must not be read before the layout has been set. The
     * order is task, speciality, start date, end date.
     */
    override val pickers: List<EditText> by lazy {
        listOf<EditText>(
                findViewById(R.id.form_task_picker),
                findViewById(R.id.form_speciality_picker),
                findViewById(R.id.form_startdate_picker),
                findViewById(R.id.form_enddate_picker)
        )
    }

    /**
     * Builds a new list on each read from the current speciality and dates, so changing the list
     * does not change those fields.
     */
    override val fieldInstances: MutableList<Any?>
        get() = mutableListOf(speciality, startDate, endDate)

    override val screenTitle: String
        get() = getString(R.string.specialities)

    override val trackerDeleteEvent: TrackerEvent = TrackerEvent.DELETED_SPECIALTY

    override val layoutId: Int?
        get() = R.layout.activity_form_input_speciality

    /**
     * Parsed from the field on every read: blank text gives null, which onSave reports as a
     * missing quantity, and "12" gives 12. Text that Integer.parseInt cannot read throws
     * NumberFormatException.
     */
    private val resourceAmount: Int?
        get() {
            val text = (findViewById(R.id.form_resourceamount_text) as EditText).text.toString()
            return if (!text.isBlank())
                Integer.parseInt(text)
            else
                null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        managePermissions()
        val specialityHolder = intent.getParcelableExtra<SpecialityHolder>(SPECIALTY_KEY)
        if (specialityHolder != null) {
            supportActionBar?.setSubtitle(getString(R.string.input_edition))
            viewMode = ViewMode.Edit
            // Keeps initial focus off the pickers, because the speciality picker opens its dialog
            // whenever it gains focus.
            findViewById<LinearLayout>(R.id.dummy).requestFocus()
            feed(specialityHolder)
            disableCheckboxForIsDone()
        }
    }

    private fun managePermissions() {
        if (!SessionService.hasPermission(PortalTreePermission.PREV_INPUT_SPECIALIT)) {
            Util.disable(findViewById<View>(R.id.form_task_picker))
            Util.disable(findViewById<View>(R.id.form_speciality_picker))
            Util.disable(findViewById<View>(R.id.form_startdate_picker))
            Util.disable(findViewById<View>(R.id.form_enddate_picker))
            Util.disable(findViewById<View>(R.id.form_amount_text))
            Util.disable(findViewById<View>(R.id.form_resourceamount_text))
            Util.disable(findViewById<View>(R.id.note))
        }
    }

    private fun feed(self: SpecialityHolder) {
        // Copies only code and name; the !! throws if the holder's item lacks either one.
        val speciality = Speciality().apply { code = self.item.code!!; name = self.item.name!! }
        task = self.task
        this.speciality = speciality
        startDate = self.startDate
        endDate = self.endDate
        // Task, speciality, dates and guid are stored in fields because onSave reads those fields
        // rather than the widgets.
        guid = self.guid
        (findViewById(R.id.form_task_picker) as EditText).setText(Util.combine(self.task.code, self.task.name))
        (findViewById(R.id.form_speciality_picker) as EditText).setText(Util.combine(self.item.code, self.item.name))
        val resourceAmountEdit = findViewById(R.id.form_resourceamount_text) as EditText
        resourceAmountEdit.setText(Util.str(self.resourceAmount))
        (findViewById(R.id.form_startdate_picker) as EditText).setText(self.startDate?.let { Transformer.toBrazilianDate(it.toCalendar().time) })
        (findViewById(R.id.form_enddate_picker) as EditText).setText(self.endDate?.let { Transformer.toBrazilianDate(it.toCalendar().time) })
        (findViewById(R.id.form_isdone_checkbox) as CheckBox).isChecked = self.isDone
        (findViewById(R.id.note) as EditText).setText(self.note)
        // Amount goes through the inherited setter; onSave's zero check reads the inherited
        // amount.
        setInputAmount(Util.str(self.amount))
    }

    @OnFocusChange(R.id.form_resourceamount_text)
    fun onResourceAmountFocusChange() {
        (findViewById(R.id.form_resourceamount_text_layout) as TextInputLayout).error = null
    }

    @OnFocusChange(R.id.form_speciality_picker)
    fun onSelectSpeciality(hasFocus: Boolean) {
        // The keyboard is hidden on both gaining and losing focus, but the dialog opens only on
        // gain.
        hideKeyboard()
        if (hasFocus) {
            val specialityPicker = SpecialityPickerDialogFragment()
            // The listener calls the overload that takes a Speciality, not this Boolean handler.
            specialityPicker.setOnSelectListener(fun(speciality: Speciality) = onSelectSpeciality(speciality))
            specialityPicker.show(supportFragmentManager, "DialogSpeciality")
        }
    }

    @OnClick(R.id.form_speciality_picker)
    fun onClickSpeciality() = onSelectSpeciality(true)

    override fun onSave() {
        // Errors are accumulated without returning early, so every missing field is marked in one
        // pass before onSave stops.
        var error = invalidateTask()
        if (speciality == null) {
            obligate(findViewById<TextInputLayout>(R.id.form_speciality_picker_layout), getString(R.string.the_speciality))
            error = true
        }
        if (resourceAmount == null) {
            obligate(findViewById(R.id.form_resourceamount_text_layout) as TextInputLayout, getString(R.string.the_resource_quantity))
            error = true
        }
        // An amount of exactly 0.0 counts as missing, the same as an empty field.
        if (amount == 0.0) {
            obligate(findViewById(R.id.form_amount_text_layout) as TextInputLayout, getString(R.string.the_quantity))
            error = true
        }
        if (startDate == null) {
            obligate(findViewById(R.id.form_startdate_picker_layout) as TextInputLayout, getString(R.string.the_initial_date))
            error = true
        }
        if (endDate == null) {
            obligate(findViewById(R.id.form_enddate_picker_layout) as TextInputLayout, getString(R.string.the_final_date))
            error = true
        }
        if (error) return
        // endDate is known to be non-null here because of the checks above. Example: an end date
        // of tomorrow with the done box checked shows the error and returns no result.
        if (endDate?.toCalendar()?.time!!.after(Date()) && (findViewById<View>(R.id.form_isdone_checkbox) as CheckBox).isChecked) {
            this.error(getString(R.string.when_input_is_done_before_now))
            return
        }
        // Re-reads the incoming holder. It is null when creating, which leaves sequence, task
        // sequence, task key and speciality key null in the result.
        val holder = intent.getParcelableExtra<SpecialityHolder>(SPECIALTY_KEY)
        val operation = extractPendingOperation(holder)
        val sequence = holder?.sequence
        val taskSequence = holder?.taskSequence
        val taskCode = holder?.keyTask
        val specialityCode = holder?.keyCode
        val guid = extractGuid()
        val task = requireTask()
        val specialityHolder = SpecialityHolder(
                PairHolder(speciality!!.code, speciality!!.name),
                task,
                guid,
                operation,
                sequence,
                taskCode,
                specialityCode,
                taskSequence,
                amount,
                resourceAmount!!,
                startDate,
                endDate,
                (findViewById(R.id.form_isdone_checkbox) as CheckBox).isChecked,
                (findViewById(R.id.note) as EditText).text.toString()
        )

        // The caller receives the new holder under the "result" extra.
        val data = Intent().apply { putExtra("result", specialityHolder) }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onSelectSpeciality(speciality: Speciality) {
        // Also clears any "required" error that onSave left on the speciality field.
        this.speciality = speciality
        val specialityPickerEdit = findViewById(R.id.form_speciality_picker) as EditText
        specialityPickerEdit.setText(speciality.code + " - " + speciality.name)
        (findViewById(R.id.form_speciality_picker_layout) as TextInputLayout).error = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val materialMenu = MaterialMenuInflater.with(this).setDefaultColor(Color.WHITE)
        val holder = intent.getParcelableExtra<SpecialityHolder>(SPECIALTY_KEY)
        // Editing an unfinished input without permission hides the delete action
        val deleteIfPermission =
                if (holder != null
                        && !SessionService.hasPermission(PortalTreePermission.PREV_INPUT_SPECIALIT)
                        && !holder.isDone)
                    // A delete-free menu appears only when editing an input that is not done and
                    // the session lacks the speciality permission.
                    R.menu.menu_edit_save_cannot_delete
                else
                    R.menu.menu_edit_save
        // In create mode, a true "conflict" extra still shows the edit menu with delete; other
        // creations show only save.
        if (viewMode == ViewMode.Create && intent.getBooleanExtra("conflict", false)) {
            materialMenu.inflate(R.menu.menu_edit_save, menu)
        } else {
            materialMenu.inflate(if (viewMode == ViewMode.Create) R.menu.menu_save else deleteIfPermission, menu)
        }
        return true
    }
}
