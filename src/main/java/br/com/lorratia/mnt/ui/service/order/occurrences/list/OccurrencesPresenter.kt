/*
 * Keeps the screen's working list of occurrences and records changes with operation codes instead
 * of only removing items. Items are matched by problem, cause and solution codes, and only entries
 * not marked "D" count as live for matching and display. Every successful change ends in
 * showVisibleOccurrences, which sends the view the list without "D" entries. onSave hands over the
 * whole list, so deletions of items loaded from the caller still reach it.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import timber.log.Timber

class OccurrencesPresenter : OccurrencesContract.Presenter {

    override var view: OccurrencesContract.View? = null

    /**
     * Once filled, it keeps the list returned by the provider across later onStart calls.
     */
    private var occurrences: MutableList<OccurrenceHolder> = mutableListOf()

    override fun onStart(view: OccurrencesContract.View, occurrencesProvider: () -> MutableList<OccurrenceHolder>) {
        this.view = view
        // The list is also empty after every item created here has been removed; the next onStart
        // then takes the provider's list again.
        if (occurrences.isEmpty()) {
            occurrences = occurrencesProvider()
        }
        showVisibleOccurrences()
    }

    override fun onSave() {
        view?.finishWithResult(occurrences)
    }

    override fun onOccurrenceCreated(data: OccurrenceHolder) {
        // A match marked "D" does not block re-adding. For example, deleting problem 10 and then
        // creating problem 10 again keeps the "D" entry and appends the new one.
        val alreadyExists = occurrences.find {
            areOccurrencesEq(it, data) && it.operation != "D"
        }
        if (alreadyExists != null) {
            view?.showOccurrenceAlreadyExists()
            return
        }
        occurrences.add(data)
        showVisibleOccurrences()
    }

    override fun onDeleted(data: OccurrenceHolder) {
        val index = occurrences.indexOfFirst { it.operation != "D" && areOccurrencesEq(it, data) }
        if (index != -1) {
            val itemFound = occurrences[index]
            // Items created in this session are dropped; the others are kept and marked as deleted
            if (itemFound.operation == "C") {
                occurrences.removeAt(index)
            } else {
                // The copy marked "D" is hidden from the view but still returned by onSave.
                occurrences[index] = itemFound.copy(operation = "D")
            }
            showVisibleOccurrences()
        } else {
            Timber.i("Ignoring deletion (no index found for item)")
        }
    }

    override fun onEdited(original: OccurrenceHolder, edited: OccurrenceHolder) {
        // Only the first live match of original is replaced.
        val index = occurrences.indexOfFirst { it.operation != "D" && areOccurrencesEq(it, original) }
        if (index != -1) {
            // Replaced as given, except that an entry created here stays "C": the server has no
            // record of it to update.
            occurrences[index] = if (occurrences[index].operation == "C") edited.copy(operation = "C") else edited
            showVisibleOccurrences()
        } else {
            Timber.i("Ignoring deletion (no index found for item)")
        }
    }

    /**
     * Null cause or solution codes compare equal to each other. So problem 10 with no cause
     * matches another problem 10 with no cause, but not one whose cause is 3.
     */
    private fun areOccurrencesEq(o1: OccurrenceHolder, o2: OccurrenceHolder): Boolean {
        return o1.problem.code == o2.problem.code &&
                o1.cause?.code == o2.cause?.code &&
                o1.solution?.code == o2.solution?.code
    }

    private fun showVisibleOccurrences() {
        // filter builds a new list on each call, so the view never holds the presenter's mutable
        // list.
        view?.showOccurrenceList(occurrences.filter { it.operation != "D" })
    }
}
