/*
 * Date question whose text field opens a date picker when tapped or focused and stores the chosen
 * date as dd/MM/yyyy text. A tap on a filled field clears it instead, so the picker only opens on
 * an empty field. The picker starts at today's date and reports back through onDateSet.
 */
package br.com.lorratia.mnt.ui.view

import android.widget.EditText
import androidx.core.content.ContextCompat
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnFocusChange
import com.google.android.material.textfield.TextInputLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar

class QuestionAnswerDateView(private val activity: BaseActivity, holder: QuestionAnswerHolder)
    : QuestionAnswerViewHolder(activity, holder), DatePickerDialog.OnDateSetListener {

    @BindView(R.id.field) lateinit var fieldView: EditText
    @BindView(R.id.hint_helper) lateinit var hintHelper: TextInputLayout

    init {
        view = activity.layoutInflater.inflate(R.layout.view_question_date, null)
        ButterKnife.bind(this, view!!)

        hintHelper.hint = labelText
    }

    @OnFocusChange(R.id.field) fun onFieldEditorAction(hasFocus: Boolean) {
        // Gaining focus acts like a tap, so keyboard navigation into the field also clears it or
        // opens the picker.
        if (hasFocus) onFieldClick()
    }

    @OnClick(R.id.field) fun onFieldClick() {
        // A tap on a field with text clears it, and a second tap opens the picker.
        if (fieldView.text.isNotEmpty()) {
            fieldView.setText("")
            return
        }

        val now = Calendar.getInstance()
        val datePickerDialog =
            DatePickerDialog.newInstance(this, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH])

        datePickerDialog.setTitle(holder.description)
        datePickerDialog.accentColor = ContextCompat.getColor(context, R.color.date_picker_color)
        datePickerDialog.show(activity.supportFragmentManager, "DatePickerDialog")
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The picker's month is zero-based, hence the +1; day 5 with month index 2 gives "05/03/"
        // followed by the four-digit year.
        val date = java.lang.String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year)

        fieldView.setText(date)
    }

    /**
     * Returns the text as shown, so it is empty after a clear and dd/MM/yyyy after a pick.
     */
    override fun getValue() = fieldView.text.toString()

    override fun setValue(value: String) { fieldView.setText(value) }
}
