/*
 * Holds the occurrence being edited and mirrors each change on the view. onStart copies the
 * arguments only on its first call, then pushes every stored value to the view. Each pick or clear
 * changes one field and refreshes its display. onSave passes the values to the view only when a
 * problem is set. Calls that arrive while view is null still update the fields.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.manage

import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import br.com.lorratia.mnt.sync.model.OccurrenceType

class ManageOccurrencePresenter : ManageOccurrenceContract.Presenter {

    override var view: ManageOccurrenceContract.View? = null

    private var started = false
    private var problem: OccurrenceTypeHolder? = null
    private var cause: OccurrenceTypeHolder? = null
    private var solution: OccurrenceTypeHolder? = null
    private var note: String? = null
    private var recno: Int? = null

    override fun onStart(
        view: ManageOccurrenceContract.View,
        familyCode: String,
        problem: OccurrenceTypeHolder?,
        cause: OccurrenceTypeHolder?,
        solution: OccurrenceTypeHolder?,
        note: String?,
        recno: Int?
    ) {
        // Replaced even on a repeated start, so the pushes below reach the newest screen.
        this.view = view
        // The scope outlives a recreated screen, so the values picked so far win over the
        // arguments on a repeated start.
        if (!started) {
            started = true
            this.problem = problem
            this.cause = cause
            this.solution = solution
            this.note = note
            this.recno = recno
        }

        // Problem and note are pushed only when set, while cause and solution always go through
        // their helpers so the clear buttons match.
        this.problem?.let { view.setProblem(OccurrenceType.fromHolder(it)) }
        showCause()
        showSolution()
        this.note?.let { view.setNote(it) }
    }

    override fun onSave() {
        // A local copy lets the null check smart-cast; with no problem only showProblemRequired
        // runs and nothing is sent.
        val problem = this.problem
        if (problem == null) {
            view?.showProblemRequired()
            return
        }
        view?.finishSavingWith(problem, cause, solution, note, recno)
    }

    override fun onDelete() {
        view?.finishWithDelete()
    }

    override fun onNoteChange(text: String) {
        note = text
    }

    override fun onProblemPicked(problem: OccurrenceType) {
        this.problem = OccurrenceTypeHolder.from(problem)
        view?.setProblem(problem)
    }

    override fun onCausePicked(cause: OccurrenceType) {
        this.cause = OccurrenceTypeHolder.from(cause)
        showCause()
    }

    override fun onSolutionPicked(solution: OccurrenceType) {
        this.solution = OccurrenceTypeHolder.from(solution)
        showSolution()
    }

    override fun onClearCause() {
        cause = null
        showCause()
    }

    override fun onClearSolution() {
        solution = null
        showSolution()
    }

    /**
     * For example, after onClearCause the view gets setCause(null) and then hideClearCause.
     */
    private fun showCause() {
        view?.setCause(cause?.let { OccurrenceType.fromHolder(it) })
        if (cause != null) view?.showClearCause() else view?.hideClearCause()
    }

    private fun showSolution() {
        view?.setSolution(solution?.let { OccurrenceType.fromHolder(it) })
        if (solution != null) view?.showClearSolution() else view?.hideClearSolution()
    }
}
