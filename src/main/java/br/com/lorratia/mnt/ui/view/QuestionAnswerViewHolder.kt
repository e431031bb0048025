/*
 * Base class for the per-question input views. Each subclass inflates its own layout into view,
 * while this class builds the label text, sets the bottom margin and disables the inflated tree.
 * The factory `of` picks the subclass from the holder's type codes. view must be assigned before
 * applyBottomMargin or disable are called, since both dereference it with !!.
 */
package br.com.lorratia.mnt.ui.view

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.model.holder.QuestionAnswerHolder

abstract class QuestionAnswerViewHolder protected constructor(
        activity: Activity,
        protected var holder: QuestionAnswerHolder
) : LinearLayout(activity) {

    var view: View? = null
    var isDisabled: Boolean = false

    /**
     * Uses the code alone when the description is null or blank; otherwise, for example, code "Q1"
     * with description "Oil" gives "Q1 - Oil".
     */
    protected val labelText: String
        get() = if (holder.description.isNullOrBlank()) {
            holder.code
        } else {
            holder.code + " - " + holder.description
        }

    abstract fun getValue(): String

    abstract fun setValue(value: String)

    fun setError(message: String) {

    }

    fun applyBottomMargin(dpValue: Int) {
        // Converts dp to pixels using the screen density and truncates the result; for example, 8
        // dp at density 2.0 gives 16 px.
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue.toFloat(), resources.displayMetrics).toInt()
        val params = view!!.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = margin
        view!!.requestLayout()
    }

    fun disable() {
        isDisabled = true
        view!!.alpha = 0.5f
        disableViewGroup(view!!)
    }

    companion object {

        /**
         * Recurses depth-first, so every descendant is disabled and not just the root.
         */
        private fun disableViewGroup(view: View) {
            view.isEnabled = false
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    disableViewGroup(view.getChildAt(index))
                }
            }
        }

        fun of(activity: BaseActivity, holder: QuestionAnswerHolder): QuestionAnswerViewHolder? {
            // Order matters: answerType "1" wins over any fieldType, and an unmatched fieldType
            // returns null, which callers must handle.
            return when {
                holder.answerType == "1" -> QuestionAnswerCheckboxView(activity, holder)
                holder.fieldType == "C" -> QuestionAnswerStringView(activity, holder)
                holder.fieldType == "N" -> QuestionAnswerNumberView(activity, holder)
                holder.fieldType == "D" -> QuestionAnswerDateView(activity, holder)
                holder.fieldType == "L" -> QuestionAnswerOptionView(activity, holder)
                else -> null
            }
        }

    }

}
