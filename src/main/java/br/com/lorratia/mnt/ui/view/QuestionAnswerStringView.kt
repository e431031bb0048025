/*
 * Shows a question as a text field whose floating hint carries the question label, and reads or
 * writes the answer as the field's raw text.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Activity
import android.widget.EditText

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder

import butterknife.BindView
import butterknife.ButterKnife

import com.google.android.material.textfield.TextInputLayout

class QuestionAnswerStringView(activity: Activity, holder: QuestionAnswerHolder)
    : QuestionAnswerViewHolder(activity, holder) {

    @BindView(R.id.hint_helper)
    lateinit var hintHelper: TextInputLayout

    @BindView(R.id.field)
    lateinit var fieldView: EditText

    init {
        view = activity.layoutInflater.inflate(R.layout.view_question_string, null)
        // Binding must run after inflation and before hintHelper is touched, because the lateinit
        // fields stay unset until then.
        ButterKnife.bind(this, view!!)

        hintHelper.hint = labelText
    }

    override fun getValue(): String {
        // Returns the typed text without validation, so an empty field yields an empty string.
        return fieldView.text.toString()
    }

    override fun setValue(value: String) {
        fieldView.setText(value)
    }

}
