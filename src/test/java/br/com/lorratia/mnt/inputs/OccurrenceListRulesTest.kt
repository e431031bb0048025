/*
 * Runs OccurrencesPresenter against a fake view that records every list shown, counts the
 * duplicates refused and keeps the list handed back on save. The occurrences the presenter starts
 * with carry the NONE operation and a recno. New ones carry C, edits U and deletions D. sent calls
 * onSave and renders the result as operation plus problem and cause codes.
 */
package br.com.lorratia.mnt.inputs

import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceTypeHolder
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesContract
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesPresenter
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pending operations the occurrences list hands back with the input (C, U, D), and what it refuses. */
class OccurrenceListRulesTest {

    /**
     * Every list passed to showOccurrenceList, in order; the tests read the last one as what is on
     * screen.
     */
    private val shown = mutableListOf<List<OccurrenceHolder>>()
    /**
     * Counts the calls to showOccurrenceAlreadyExists.
     */
    private var refused = 0
    private var result: List<OccurrenceHolder> = emptyList()
    private val presenter = OccurrencesPresenter()

    /**
     * The view returns the test's own presenter, which is the same instance that onStart receives.
     */
    private val view = object : OccurrencesContract.View {
        override val presenter get() = this@OccurrenceListRulesTest.presenter
        override fun showOccurrenceList(occurrences: List<OccurrenceHolder>) { shown += occurrences }
        override fun showOccurrenceAlreadyExists() { refused++ }
        override fun finishWithResult(occurrences: List<OccurrenceHolder>) { result = occurrences }
    }

    /**
     * The third value is the code's first letter, so P02 gives P.
     */
    private fun type(code: String) = OccurrenceTypeHolder(code, code, code.take(1))
    private fun occurrence(operation: String, problem: String, cause: String?, recno: Int? = null) =
        OccurrenceHolder(operation, type(problem), cause?.let(::type), cause, null, null, null, recno, "1")

    /**
     * result is read only after onSave, since finishWithResult is what fills it.
     */
    private fun sent() = presenter.onSave().let { result.map { "${it.operation} ${it.problem.code}/${it.cause?.code}" } }

    @Test
    fun oneCreatedHereStaysACreationWhenEditedAndIsDroppedWhenDeleted() {
        presenter.onStart(view) { mutableListOf() }
        val created = occurrence("C", "P02", "C02")
        presenter.onOccurrenceCreated(created)
        presenter.onEdited(created, occurrence("U", "P02", "C01"))
        // Edited before any save, a created occurrence keeps operation C and takes the new cause
        // C01.
        assertEquals(listOf("C P02/C01"), sent())

        presenter.onDeleted(occurrence("D", "P02", "C01"))
        assertEquals(emptyList<String>(), sent())
        // Deleting a created one drops it from both the result and the list shown, and nothing is
        // sent for it.
        assertEquals(emptyList<OccurrenceHolder>(), shown.last())
    }

    @Test
    fun oneTheInputHadIsUpdatedOrSentAsDeletedAndHidden() {
        presenter.onStart(view) { mutableListOf(occurrence("NONE", "P03", "C03", 501), occurrence("NONE", "P01", null, 502)) }
        presenter.onEdited(occurrence("NONE", "P03", "C03", 501), occurrence("U", "P03", "C02", 501))
        presenter.onDeleted(occurrence("D", "P01", null, 502))
        // The edited original goes out as U, and the deleted one goes out as D. Only P03 stays on
        // screen, so the D entry is hidden while still being sent.
        assertEquals(listOf("U P03/C02", "D P01/null"), sent())
        assertEquals(listOf("P03"), shown.last().map { it.problem.code })
    }

    @Test
    fun theSameProblemCauseAndSolutionIsRefusedUntilTheFirstIsDeleted() {
        presenter.onStart(view) { mutableListOf(occurrence("NONE", "P03", "C03", 501)) }
        presenter.onOccurrenceCreated(occurrence("C", "P03", "C03"))
        assertEquals(1, refused)
        // The same problem without a cause counts as different and is accepted.
        presenter.onOccurrenceCreated(occurrence("C", "P03", null))
        presenter.onDeleted(occurrence("D", "P03", "C03", 501))
        presenter.onOccurrenceCreated(occurrence("C", "P03", "C03"))
        assertEquals(1, refused)
        // After the original is deleted, the same problem and cause is accepted again, and the D
        // is listed before both creations.
        assertEquals(listOf("D P03/C03", "C P03/null", "C P03/C03"), sent())
    }
}
