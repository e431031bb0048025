/*
 * A text input that shows a Calendar formatted for its input mode and, once setClickListener has
 * run, opens date and time dialogs on tap. The mode comes only from the XML attributes, so a view
 * built in code stays DATE_TIME. A tap builds a fresh Calendar: the date dialog writes year, month
 * and day, then hands the same Calendar to the time dialog if the mode allows time, while
 * ONLY_TIME goes straight to the time dialog. Each finished path ends in handleDatePicked, which
 * updates the text and calls the listener. setMinDate and setAllowAfterDates are read each time
 * the date dialog opens, so they can change between taps.
 */
package br.com.lorratia.mnt.ui.components.pickers

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.extensions.libs.startOfTheDay
import br.com.lorratia.mnt.ui.components.SimpleBasicState
import br.com.lorratia.mnt.ui.components.pickers.helpers.TipDrawableAligner
import com.google.android.material.textfield.TextInputLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import kotlinx.android.synthetic.main.component_base_picker.view.*
import java.util.Calendar

class DateTimePicker : TextInputLayout {

    companion object {
        private const val DATE_DIALOG_TAG = "DATE_TIME_DIALOG"
        private const val TIME_DIALOG_TAG = "TIME_DIALOG_TAG"
    }

    /**
     * Replaced only in initAttrs, so the one-argument constructor always keeps DATE_TIME.
     */
    private var inputMode: InputMode = InputMode.DATE_TIME

    private var clickListener: ((Calendar) -> Unit)? = null

    /**
     * Assigned only in setClickListener, which is also what installs the tap handler, so no dialog
     * can open before it is set.
     */
    private lateinit var manager: FragmentManager

    private var minDate: Calendar? = null
    /**
     * Seeds the values each dialog first shows; it does not limit the dialogs.
     */
    private var currentDate: Calendar? = null

    fun setMinDate(date: Calendar?) {
        minDate = date
    }

    /**
     * A null value clears the stored date but leaves the shown text as it was. With a value, the
     * text follows the mode; for ONLY_TIME, 9:05 in the morning becomes "09:05".
     */
    fun setCurrentDate(value: Calendar?) {
        currentDate = value

        if (value != null) {
            val updateDate = when (inputMode) {
                InputMode.DATE_TIME -> Transformer.format("dd/MM/yyyy HH:mm", value.time)
                InputMode.ONLY_TIME -> Transformer.format("HH:mm", value.time)
                InputMode.ONLY_DATE -> Transformer.format("dd/MM/yyyy", value.time)
            }

            setDateText(updateDate)
        }
    }

    /**
     * While false, every date dialog gets the current moment as its latest selectable date.
     */
    private var allowAfterDates: Boolean = false

    fun setAllowAfterDates(allow: Boolean) {
        allowAfterDates = allow
    }

    fun setDateText(text: String) {
        basePickerInput.setText(text)
    }

    /**
     * initAttrs picks an entry by position, so order matters: attribute value 0 is DATE_TIME, 1
     * ONLY_TIME, 2 ONLY_DATE.
     */
    private enum class InputMode(val allowsTime: Boolean, val allowsDate: Boolean) {
        DATE_TIME(true, true),
        ONLY_TIME(true, false),
        ONLY_DATE(false, true)
    }

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
        initAttrs(attrs)

    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.component_base_picker, this, true)
    }

    private fun initAttrs(attrs: AttributeSet?) {
        val attrsDefinition = getContext().obtainStyledAttributes(attrs, R.styleable.DateTimePicker)
        // Attributes are read by styleable index, with borders shown and mode 0 as defaults.
        val showBorders = attrsDefinition.getBoolean(0, true)
        val inputMode = attrsDefinition.getInt(1, 0)

        // Both values are already copied into locals, so the typed array can be recycled before
        // they are used.
        attrsDefinition.recycle()

        if (!showBorders) {
            basePickerInput.setCompoundDrawables(null, null, null, null)
            basePickerInput.background = null
        }

        // A value outside 0..2 makes values() indexing throw ArrayIndexOutOfBoundsException.
        this.inputMode = InputMode.values()[inputMode]
    }

    /**
     * Child states go into this view's own SparseArray rather than the container passed down.
     * Together with the freeze-self-only dispatch overrides below, this keeps the inflated
     * children's state inside this view's parcel, not keyed by their shared ids.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val state = SimpleBasicState(super.onSaveInstanceState(), SparseArray())
        for (ix in 0 until childCount) {
            getChildAt(ix).saveHierarchyState(state.childrenStates)
        }

        return state
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // The cast expects the SimpleBasicState built above; any other Parcelable throws
        // ClassCastException.
        val basicState = state as SimpleBasicState
        super.onRestoreInstanceState(basicState.superState)

        for (ix in 0 until childCount) {
            getChildAt(ix).restoreHierarchyState(basicState.childrenStates)
        }
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Runs only when the view is inflated from XML, after its own children were added in the
        // constructor.
        TipDrawableAligner(context).toView(basePickerInput)
    }

    fun setClickListener(manager: FragmentManager, listener: (Calendar) -> Unit) {
        this.manager = manager
        this.clickListener = listener

        basePickerInput.setOnClickListener {
            // fresh calendar that the dialogs fill in
            val toConfigure = Calendar.getInstance()

            // Fields no dialog sets keep the tap-time values: ONLY_DATE keeps the current hour and
            // minute, and ONLY_TIME keeps today's date.
            if (inputMode.allowsDate) {
                openDatePicker(toConfigure)
            } else {
                openTimePicker(toConfigure)
            }
        }
    }

    /**
     * Clears any error, updates the text through setCurrentDate, then notifies.
     */
    private fun handleDatePicked(newDate: Calendar) {
        error = null
        setCurrentDate(newDate)
        clickListener?.invoke(newDate)
    }

    private fun openDatePicker(toConfigure: Calendar) {
        // With no stored date, the dialog opens on today after startOfTheDay.
        val currentDate = currentDate ?: Calendar.getInstance().apply { startOfTheDay() }
        DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            // when a date is picked, store it in the calendar
            toConfigure.set(Calendar.YEAR, year)
            toConfigure.set(Calendar.MONTH, monthOfYear)
            toConfigure.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // The time dialog receives the same Calendar, so the date just picked is kept.
            if (inputMode.allowsTime) {
                openTimePicker(toConfigure)
            } else {
                handleDatePicked(toConfigure)
            }

        }, currentDate[Calendar.YEAR], currentDate[Calendar.MONTH], currentDate[Calendar.DAY_OF_MONTH]).also {
            // A lower bound is applied only when one was set.
            this.minDate?.let { min -> it.minDate = min }
            if (!this.allowAfterDates) it.maxDate = Calendar.getInstance()
            it.accentColor = ContextCompat.getColor(context, R.color.date_picker_color)
        }.show(manager, DATE_DIALOG_TAG)
    }

    private fun openTimePicker(toConfigure: Calendar) {
        // Without a stored date, the dialog starts at the current hour and minute; the final true
        // selects 24-hour mode.
        val cal = currentDate ?: Calendar.getInstance()

        TimePickerDialog.newInstance(TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute, second ->
            // when a time is picked, store it in the calendar
            toConfigure.set(Calendar.HOUR_OF_DAY, hourOfDay)
            toConfigure.set(Calendar.MINUTE, minute)
            // MILLISECOND is never set, so it keeps the value from when the Calendar was created
            // at tap time.
            toConfigure.set(Calendar.SECOND, second)


            handleDatePicked(toConfigure)
        }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], true).also {
            it.accentColor = ContextCompat.getColor(context, R.color.date_picker_color)
        }.show(manager, TIME_DIALOG_TAG)
    }
}
