/*
 * Lists Stage records queried from StageRepository in a picker dialog and filters them through
 * StagePickerAdapter on search. The chosen Stage goes to selectListener before the dialog is
 * dismissed. The adapter gets this fragment as its SelectableItemContract, so a tap inside it
 * returns here through onItemSelected.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.stage.StageRepository
import br.com.lorratia.mnt.repositories.stage.specifications.AllStages
import br.com.lorratia.mnt.sync.model.Stage
import br.com.lorratia.mnt.ui.adapter.StagePickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

class StagePickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Stage> {

    override var selectListener: ((Stage) -> Unit)? = null
    override var cancelListener: (() -> Unit)? = null

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_steps)

    private val repository: StageRepository by inject()
    private val exceptBlocked: Boolean = true
    var adapter: StagePickerAdapter? = null

    override fun onStart() {
        super.onStart()

        // The dialog already exists in onStart, so the !! holds there. The listener is registered
        // only if it was set before this point.
        cancelListener?.run {
            dialog!!.setOnCancelListener { invoke() }
        }
    }

    override fun configureUI(view: View) {
        hideProgress()

        val results = repository.query(AllStages(exceptBlocked))
        val layoutManager = LinearLayoutManager(requireContext())

        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        // The adapter is built only after the query, so it stays null until configureUI runs, and
        // search calls before then do nothing.
        adapter = StagePickerAdapter(this, results)
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: Stage) {
        // The caller is notified before the dialog is dismissed.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getIntercomTrackerName(): String = "phase"

}
