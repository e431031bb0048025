/*
 * Number question that inflates a text field with a floating hint set to the label. The value is
 * read and written as raw text, with no parsing or validation here.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Activity
import android.widget.EditText
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.textfield.TextInputLayout

class QuestionAnswerNumberView(activity: Activity, holder: QuestionAnswerHolder)
    : QuestionAnswerViewHolder(activity, holder) {

    @BindView(R.id.field) lateinit var fieldView: EditText
    @BindView(R.id.hint_helper) lateinit var hintHelper: TextInputLayout

    init {
        view = activity.layoutInflater.inflate(R.layout.view_question_number, null)
        ButterKnife.bind(this, view!!)

        hintHelper.hint = labelText
    }

    override fun getValue() = fieldView.text.toString()

    override fun setValue(value: String) { fieldView.setText(value) }
}
