/*
 * Shows a searchable list of workers in a dialog and reports the chosen one to selectListener.
 * configureUI queries the repository once, with exceptBlocked set to true, and wraps the result in
 * WorkerPickerAdapter. Search text and clearing go straight to that adapter. Selecting an item
 * invokes the listener and then dismisses the dialog. A cancel listener assigned before onStart is
 * attached to the dialog's cancel event.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.worker.WorkerRepository
import br.com.lorratia.mnt.repositories.worker.specifications.AllWorkers
import br.com.lorratia.mnt.sync.model.input.Worker
import br.com.lorratia.mnt.ui.adapter.WorkerPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import io.realm.RealmResults

import org.koin.android.ext.android.inject

class WorkerPickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Worker> {
    override fun getSearchPlaceholder(): String =
        getString(R.string.search_labor)

    override var selectListener: ((Worker) -> Unit)? = null
    override var cancelListener: (() -> Unit)? = null
    private val repository: WorkerRepository by inject()

    private var adapter: WorkerPickerAdapter? = null
    private val exceptBlocked = true

    override fun getIntercomTrackerName(): String =
        "labor"

    override fun onStart() {
        super.onStart()
        // Reading cancelListener here means any later assignment only takes effect on the next
        // onStart.
        cancelListener?.let { listener ->
            dialog!!.setOnCancelListener {
                listener.invoke()
            }
        }
    }


    override fun configureUI(view: View) {
        hideProgress()
        // Unlike the work-center picker, no later call re-queries, so this result set stays the
        // list for the dialog's lifetime; the cast fails if query returns another type.
        val results = repository.query(AllWorkers(exceptBlocked = exceptBlocked)) as RealmResults<Worker>
        val layoutManager = LinearLayoutManager(requireContext())
        adapter = WorkerPickerAdapter(this, results)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    /**
     * Invoking before dismiss lets the caller act on the worker while the dialog is still shown.
     */
    override fun onItemSelected(item: Worker) {
        selectListener?.invoke(item)
        dialog?.dismiss()
    }
}
