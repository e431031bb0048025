/*
 * Abstract form activity that keeps a start date-time, an end date-time and a duration in hours
 * consistent with each other. Tapping or focusing a date field sets selectingDate and opens a date
 * dialog. onDateSet stores the picked day in temporaryDate and opens a time dialog, and onTimeSet
 * completes that day and writes it to the chosen field. When one date and a valid duration are
 * known, the other date is derived as start plus amount or end minus amount, and fillingDate
 * records which one was derived. When both dates are known, the duration field is rewritten from
 * the hours between them; that field holds H:MM text, converted to and from decimal hours and
 * reformatted with a unit word when it loses focus.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.widget.EditText
import androidx.core.content.ContextCompat
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import butterknife.OnClick
import butterknife.OnFocusChange
import butterknife.OnTextChanged
import com.google.android.material.textfield.TextInputLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import java.util.Date

abstract class DateRangeInputFormActivity: BaseInputFormActivity() {
    companion object {
        /**
         * Accepts one or more digits, optionally followed by a colon and one or two minute digits
         * whose first is 0-5. It is used with matches, so the whole token must fit: "12", "1:3"
         * and "1:45" pass, while "1:60" and "1:" fail.
         */
        val SEXAGESIMAL_HOUR_REGEX = "[0-9]*?[0-9](:[0-5][0-9]?)?".toRegex()
        // to represent start and end date material inputs
        protected const val SELECTING_START_DATE = 1
        protected const val SELECTING_END_DATE = 2
        /**
         * Fragment tag shared by both the date dialog and the time dialog.
         */
        protected const val DIALOG_DATE_PICKER = "DialogDatePicker"
        /**
         * Stored in fillingDate to record which date was last derived from the amount, so that an
         * invalid amount clears that date.
         */
        protected const val FILLING_START_DATE = 1
        protected const val FILLING_END_DATE = 2
    }

    /**
     * Duration in decimal hours read from the amount field. A blank field gives 0.0, and text that
     * toDecimal cannot parse also gives 0.0.
     */
    protected val amount: Double
        get() {
            val amountFromInput = findViewById<EditText>(R.id.form_amount_text).text.toString()
            if(amountFromInput.isBlank()) return 0.0
            return amountFromInput.toDecimal()
        }

    protected var startDate: DateTimeHolder? = null
    protected var endDate: DateTimeHolder? = null
    /**
     * Stays 0 until a refill happens. onChangeFocusAmount treats any value other than
     * FILLING_START_DATE as the end date.
     */
    private var fillingDate = 0
    private var selectingDate = 0
    /**
     * Holds the day picked in onDateSet until onTimeSet adds hour and minute. openTimePicker
     * dereferences it, so it must be set before the time dialog opens.
     */
    private var temporaryDate: DateTimeHolder? = null

    @OnFocusChange(R.id.form_amount_text)
    fun onChangeFocusAmount(self: EditText, hasFocus: Boolean) {
        findViewById<TextInputLayout>(R.id.form_amount_text_layout).error = null
        // Gaining focus strips the unit word so the raw H:MM can be edited; losing focus reformats
        // it.
        formatHour(hasFocus)
        // On blur with text that fails the pattern, the derived date is cleared along with its
        // text and error. The else branch also runs when no refill has happened yet.
        if(!hasFocus && !self.text.toString().isValid())
            if(fillingDate == FILLING_START_DATE) {
                startDate = null
                findViewById<EditText>(R.id.form_startdate_picker).setText("")
                findViewById<TextInputLayout>(R.id.form_startdate_picker_layout).error = null
            }
            else{
                endDate = null
                findViewById<EditText>(R.id.form_enddate_picker).setText("")
                findViewById<TextInputLayout>(R.id.form_enddate_picker_layout).error = null
            }
    }

    private fun formatHour(hasFocus: Boolean) =
        formatHour(inputText = findViewById(R.id.form_amount_text), hasFocus = hasFocus)

    private fun formatHour(inputText: EditText, hasFocus: Boolean) {
        // Only the part before the first space is kept, so an already formatted "02:30 Horas"
        // becomes "02:30".
        val unformattedHour = inputText.text.toString().split(" ").first()
        val separator = " "
        if(hasFocus)
            unformattedHour.split(separator).firstOrNull()?.run(inputText::setText)
        else if(unformattedHour.isValid())
            // Pads a single-digit hour with a leading zero and a single minute digit with a
            // trailing zero, then appends the unit word. For example, "2:3" becomes "02:30 Horas",
            // "1" becomes "1 Hora" and "0:1" becomes "00:10 Minutos".
            inputText.setText(
                "${
                    if(unformattedHour.matches("[0-9]:.*".toRegex())) "0" else ""
                }${
                    unformattedHour
                }${
                    if(unformattedHour.matches(".*:[0-5]".toRegex())) "0$separator" else separator
                }${
                    unformattedHour.getSuffix()
                }"
            )
    }

    private fun String.getSuffix(): String {
        val timeParts = split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val hours = timeParts[0].toInt()
        // A single minute digit is padded on the right, matching formatHour and toDecimal: "3"
        // means 30 minutes.
        val minutes = if(timeParts.size == 2) timeParts[1].padEnd(2, '0').toInt() else 0
        // Hours are plural unless the value is exactly one hour with no minutes. With zero hours,
        // minutes are plural only above one, so both "0:01" and "0" give "Minuto".
        return if(hours > 0)
            if(minutes > 0 || hours > 1) "Horas"
            else "Hora"
        else {
            if(minutes > 1) "Minutos"
            else "Minuto"
        }
    }

    @OnTextChanged(R.id.form_amount_text)
    fun onChangeAmount(sequence: CharSequence) {
        // Valid text turns blue, and when exactly one date is set the other is derived from it;
        // invalid text turns red. When both dates or neither are set, nothing is derived.
        if(sequence.toString().isValid()) {
            findViewById<EditText>(R.id.form_amount_text)
                .setTextColor(ContextCompat.getColor(this, R.color.blue))
            if (startDate == null && endDate != null) {
                endDate?.toCalendar()?.time?.run {
                    refillStartDate(this, amount)
                }
            } else if (startDate != null && endDate == null) {
                startDate?.toCalendar()?.time?.run {
                    refillEndDate(this, amount)
                }
            }
        }
        else
            findViewById<EditText>(R.id.form_amount_text)
                .setTextColor(ContextCompat.getColor(this, R.color.red))
    }

    /**
     * Only the token before the first space is checked, so formatted text carrying the unit word
     * still counts as valid.
     */
    private fun String.isValid(): Boolean = split(" ").first().matches(SEXAGESIMAL_HOUR_REGEX)

    private fun refillStartDate(end: Date, decimalAmount: Double) {
        // The start is the end minus the amount: an end at 10:00 with an amount of 1.5 gives
        // 08:30.
        val startDateTime = Date(
            end.time - decimalAmount.toMilliseconds()
        )
        val date = Transformer.toBrazilianDate(startDateTime)
        // The field shows the Brazilian format, while the stored holder is rebuilt from the
        // derived Date through Transformer's Protheus conversion.
        startDate = DateTimeHolder.fromProtheusDate(Transformer.toProtheusDate(startDateTime))
        findViewById<EditText>(R.id.form_startdate_picker).setText(date)
        findViewById<TextInputLayout>(R.id.form_startdate_picker_layout).error = null
        // Marks the start as derived, so a later invalid amount clears it.
        fillingDate = FILLING_START_DATE
    }

    private fun refillEndDate(start: Date, decimalAmount: Double) {
        val endDateTime = Date(
            start.time + decimalAmount.toMilliseconds()
        )
        val date = Transformer.toBrazilianDate(endDateTime)
        endDate = DateTimeHolder.fromProtheusDate(Transformer.toProtheusDate(endDateTime))
        findViewById<EditText>(R.id.form_enddate_picker).setText(date)
        findViewById<TextInputLayout>(R.id.form_enddate_picker_layout).error = null
        // Marks the end as derived, so a later invalid amount clears it.
        fillingDate = FILLING_END_DATE
    }

    private fun openDatePicker() {
        // With no date set, the dialog opens on today with no bounds.
        if(startDate == null && endDate == null)
            Calendar.getInstance().run {
                DatePickerDialog.newInstance(
                    this@DateRangeInputFormActivity,
                    get(Calendar.YEAR),
                    get(Calendar.MONTH),
                    get(Calendar.DAY_OF_MONTH)
                ).run {
                    accentColor = ContextCompat.getColor(this@DateRangeInputFormActivity, R.color.date_picker_color)
                    show(supportFragmentManager, DIALOG_DATE_PICKER)
                }
            }
        else when {
            // The dialog opens on the current start, else the end, else today, and an existing end
            // becomes the latest selectable day. The outer check guarantees at least one date is
            // set, so exactly one of the two show calls runs.
            selectingDate == SELECTING_START_DATE -> {
                (startDate?.toCalendar() ?: endDate?.toCalendar() ?: Calendar.getInstance())
                    .run {
                        DatePickerDialog.newInstance(
                            this@DateRangeInputFormActivity,
                            get(Calendar.YEAR),
                            get(Calendar.MONTH),
                            get(Calendar.DAY_OF_MONTH)
                        ).run {
                            accentColor = ContextCompat.getColor(this@DateRangeInputFormActivity, R.color.date_picker_color)
                            this@DateRangeInputFormActivity.endDate?.toCalendar()?.run {
                                maxDate = this
                                show(supportFragmentManager, DIALOG_DATE_PICKER)
                            }
                            if (this@DateRangeInputFormActivity.startDate != null && this@DateRangeInputFormActivity.endDate == null)
                                show(supportFragmentManager, DIALOG_DATE_PICKER)
                        }
                    }
            }
            else ->
                (endDate?.toCalendar() ?: startDate?.toCalendar() ?: Calendar.getInstance())
                    .run {
                        DatePickerDialog.newInstance(
                            this@DateRangeInputFormActivity,
                            get(Calendar.YEAR),
                            get(Calendar.MONTH),
                            get(Calendar.DAY_OF_MONTH)
                        ).run {
                            accentColor = ContextCompat.getColor(this@DateRangeInputFormActivity, R.color.date_picker_color)
                            this@DateRangeInputFormActivity.startDate?.toCalendar()?.run {
                                minDate = this
                                show(supportFragmentManager, DIALOG_DATE_PICKER)
                            }
                            if(this@DateRangeInputFormActivity.endDate != null && this@DateRangeInputFormActivity.startDate == null)
                                show(supportFragmentManager, DIALOG_DATE_PICKER)
                        }
                    }
        }
    }

    private fun openTimePicker() {
        // The dialog starts at the chosen field's current time, or now when that field is empty.
        if(selectingDate == SELECTING_START_DATE) {
            (startDate?.toCalendar() ?: Calendar.getInstance()).run {
                TimePickerDialog.newInstance(
                    this@DateRangeInputFormActivity,
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    get(Calendar.SECOND),
                    true
                ).run {
                    // When the picked day equals the end's day, the time is capped at the end's
                    // hour and minute; the end is destructured as day, month, year, hour, minute.
                    // temporaryDate is non-null here because onDateSet sets it just before the
                    // call.
                    endDate?.run {
                        val (day, month, year, hour, minute) = this
                        if(day == temporaryDate!!.day
                            && month == temporaryDate!!.month
                            && year == temporaryDate!!.year)
                            setMaxTime(hour, minute, 0)
                    }
                    accentColor = ContextCompat.getColor(this@DateRangeInputFormActivity, R.color.date_picker_color)
                    show(supportFragmentManager, DIALOG_DATE_PICKER)
                }
            }
        } else {
            (endDate?.toCalendar() ?: Calendar.getInstance()).run {
                TimePickerDialog.newInstance(
                    this@DateRangeInputFormActivity,
                    get(Calendar.HOUR_OF_DAY),
                    get(Calendar.MINUTE),
                    get(Calendar.SECOND),
                    true
                ).run {
                    // When the picked day equals the start's day, the earliest selectable time is
                    // the start's hour and minute.
                    startDate?.run {
                        if(day == temporaryDate!!.day
                            && month == temporaryDate!!.month
                            && year == temporaryDate!!.year)
                            setMinTime(hour, minute, 0)
                    }
                    accentColor = ContextCompat.getColor(this@DateRangeInputFormActivity, R.color.date_picker_color)
                    show(supportFragmentManager, DIALOG_DATE_PICKER)
                }
            }
        }
    }

    /**
     * The click handler passes hasFocus true, because a focus-change event does not fire again on
     * a field that already has focus.
     */
    @OnClick(R.id.form_startdate_picker)
    open fun onClickStartDate() = onSelectStartDate(true)

    @OnFocusChange(R.id.form_startdate_picker)
    fun onSelectStartDate(hasFocus: Boolean) {
        hideKeyboard()
        // The keyboard is hidden on both gaining and losing focus, but only gaining focus opens
        // the picker.
        if(!hasFocus) return
        selectingDate = SELECTING_START_DATE
        openDatePicker()
    }

    @OnClick(R.id.form_enddate_picker)
    open fun onClickEndDate() = onSelectEndDate(true)

    @OnFocusChange(R.id.form_enddate_picker)
    fun onSelectEndDate(hasFocus: Boolean) {
        hideKeyboard()
        if(!hasFocus) return
        selectingDate = SELECTING_END_DATE
        openDatePicker()
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Only the day is known here; the time dialog that follows supplies hour and minute.
        temporaryDate = DateTimeHolder(day = dayOfMonth, month = monthOfYear, year = year)
        openTimePicker()
    }

    override fun onTimeSet(
        view: TimePickerDialog,
        hourOfDay: Int,
        minute: Int,
        second: Int
    ) {
        temporaryDate!!.run {
            this.hour = hourOfDay
            this.minute = minute
            val date = Transformer.toBrazilianDate(toCalendar().time)
            // With no end and a valid amount, the end is derived as start plus amount and the
            // method returns. Otherwise, if an end exists, the amount is rewritten from the hours
            // between the two dates.
            if(selectingDate == SELECTING_START_DATE) {
                startDate = this
                findViewById<EditText>(R.id.form_startdate_picker).setText(date)
                findViewById<TextInputLayout>(R.id.form_startdate_picker_layout).error = null
                if(endDate == null && findViewById<EditText>(R.id.form_amount_text).text.toString().isValid())
                    return refillEndDate(startDate?.toCalendar()?.time!!, amount)
                else
                    endDate?.toCalendar()?.time?.let { end ->
                        setInputAmount(Util.hoursBetween(startDate?.toCalendar()?.time!!, end).toString())
                    }
            } else if(selectingDate == SELECTING_END_DATE) {
                endDate = this
                findViewById<EditText>(R.id.form_enddate_picker).setText(date)
                findViewById<TextInputLayout>(R.id.form_enddate_picker_layout).error = null
                // A missing start is first derived as end minus amount. Because the start is then
                // set, the amount is recomputed from the two dates.
                if (startDate == null && findViewById<EditText>(R.id.form_amount_text).text.toString().isValid())
                    refillStartDate(endDate?.toCalendar()?.time!!, amount)
                startDate?.toCalendar()?.time?.let { start ->
                    setInputAmount(Util.hoursBetween(start, endDate?.toCalendar()?.time!!).toString())
                }
            }
            // Clears the picked day so the next pick starts fresh.
            temporaryDate = null
        }
    }

    /**
     * Blank input writes "0". Otherwise the value is read as decimal hours, converted to H:M and
     * formatted as on blur, so "1.5" becomes "1:3" and then "01:30 Horas".
     */
    protected fun setInputAmount(amountFromMemory: String) {
        findViewById<TextInputLayout>(R.id.form_amount_text_layout).error = null
        if(amountFromMemory.isBlank())
            findViewById<EditText>(R.id.form_amount_text).setText("0")
        else {
            findViewById<EditText>(R.id.form_amount_text)
                .setText(amountFromMemory.toDouble().toSexagesimal().toString())
            formatHour(false)
        }
    }

    // hours typed as H:MM become decimal hours
    private fun String.toDecimal(): Double {
        // "1:30" parses as 1.30, and its fraction read as minutes gives 1 + 0.30 / 6 * 10 = 1.5;
        // "1:3" also gives 1.5. A NumberFormatException yields 0.0.
        return try { this
            .replace(":", ".")
            .split(" ".toRegex())
            .dropLastWhile { it.isEmpty() }[0]
            .toDouble()
        } catch (npe: NumberFormatException) {
            0.0
        }
            .let { decimalAmount ->
                val wholeAmount = decimalAmount.toLong().toDouble()
                wholeAmount + ((decimalAmount - wholeAmount) / 6 * 10)
            }
    }

    private fun Double.toSexagesimal(): CharSequence {
        // Inverse of toDecimal: 1.5 gives 1 + 0.5 * 6 / 10 = 1.3, which is rounded to two decimals
        // and written "1:3". Likewise, 2.0 gives "2:0", which formatHour turns into "02:00 Horas".
        return toLong().toDouble()
            .let { wholeAmount ->
                wholeAmount + ((this - wholeAmount) * 6 / 10)
            }
            .let { Math.round(it * 100) / 100.0 }
            .toString()
            .replace(".", ":")
    }

    /**
     * Converts decimal hours to milliseconds: 1.5 gives 5,400,000.
     */
    private fun Double.toMilliseconds() = (this * 60 * 60 * 1000).toLong()
}
