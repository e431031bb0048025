/*
 * Shows a question as a label above a spinner filled from a string array resource, and converts
 * between spinner positions and the answer strings "true", "false" or empty. ButterKnife binding
 * in init must finish before either conversion runs.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder

import butterknife.BindView
import butterknife.ButterKnife

class QuestionAnswerOptionView(activity: Activity, holder: QuestionAnswerHolder) : QuestionAnswerViewHolder(activity, holder) {

    @BindView(R.id.label)
    lateinit var label: TextView

    @BindView(R.id.options)
    lateinit var options: AppCompatSpinner

    init {
        view = activity.layoutInflater.inflate(R.layout.view_question_options, null)
        ButterKnife.bind(this, view!!)

        val adapter = ArrayAdapter.createFromResource(activity, R.array.checklist_options, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        options.adapter = adapter
        label.text = labelText
    }

    override fun getValue(): String {
        // Position 1 gives "true" and 2 gives "false"; position 0, any other position, or no
        // selection (-1) gives the empty string.
        return when (options.selectedItemPosition) {
            1 -> "true"
            2 -> "false"
            else -> ""
        }
    }

    override fun setValue(value: String) {
        // This is the inverse of getValue: any value other than "true" or "false", including
        // empty, selects position 0.
        val index: Int = when (value) {
            "true" -> 1
            "false" -> 2
            else -> 0
        }
        options.setSelection(index)
    }


}
