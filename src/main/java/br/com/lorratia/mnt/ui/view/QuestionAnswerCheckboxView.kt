/*
 * Yes/no question backed by a checkbox, storing the answer as the string "true" or an empty
 * string.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Activity
import android.widget.CheckBox
import android.widget.TextView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder
import butterknife.BindView
import butterknife.ButterKnife

class QuestionAnswerCheckboxView(activity: Activity, holder: QuestionAnswerHolder) : QuestionAnswerViewHolder(activity, holder) {

    @BindView(R.id.label) lateinit var label: TextView
    @BindView(R.id.option) lateinit var option: CheckBox

    init {
        view = activity.layoutInflater.inflate(R.layout.view_question_boolean, null)
        ButterKnife.bind(this, view!!)

        label.text = labelText
    }

    override fun getValue(): String = when(option.isChecked) {
        true -> "true"
        else -> ""
    }

    override fun setValue(value: String) {
        // Only the exact string "true" checks the box; any other value, such as "TRUE", leaves it
        // unchecked.
        option.isChecked = "true" == value
    }
}
