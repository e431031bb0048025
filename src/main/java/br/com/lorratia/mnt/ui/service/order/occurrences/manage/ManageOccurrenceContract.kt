/*
 * Defines the presenter and view pair for creating or editing one occurrence. An occurrence has a
 * required problem, an optional cause and solution, and a note. The view forwards picks, clears,
 * note edits, save and delete. The presenter updates the fields and ends the screen through
 * finishSavingWith or finishWithDelete.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.manage

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import br.com.lorratia.mnt.sync.model.OccurrenceType

interface ManageOccurrenceContract {

    interface Presenter : BasePresenter<View> {

        /**
         * The values are those of the occurrence being edited, and null when creating.
         */
        fun onStart(
            view: View,
            familyCode: String,
            problem: OccurrenceTypeHolder?,
            cause: OccurrenceTypeHolder?,
            solution: OccurrenceTypeHolder?,
            note: String?,
            recno: Int?
        )

        fun onSave()

        fun onDelete()

        fun onNoteChange(text: String)

        fun onProblemPicked(problem: OccurrenceType)

        fun onCausePicked(cause: OccurrenceType)

        fun onSolutionPicked(solution: OccurrenceType)

        /**
         * Only cause and solution can be cleared; the problem can be replaced, but
         * finishSavingWith needs it non-null.
         */
        fun onClearCause()

        fun onClearSolution()
    }

    interface View : BaseView<Presenter> {

        fun setProblem(occurrenceType: OccurrenceType)

        /**
         * Accepts null, which the presenter's clear calls pass.
         */
        fun setCause(occurrenceType: OccurrenceType?)

        fun setSolution(occurrenceType: OccurrenceType?)

        fun showClearCause()

        fun hideClearCause()

        fun showClearSolution()

        fun hideClearSolution()

        fun setNote(text: String)

        fun showProblemRequired()

        fun finishSavingWith(
            problem: OccurrenceTypeHolder,
            cause: OccurrenceTypeHolder?,
            solution: OccurrenceTypeHolder?,
            note: String?,
            recno: Int?
        )

        fun finishWithDelete()
    }
}
