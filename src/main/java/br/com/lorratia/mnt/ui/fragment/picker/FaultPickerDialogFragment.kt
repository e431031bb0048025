/*
 * Presents faults in a searchable picker dialog and reports the chosen fault through
 * selectListener. The list comes from the injected FaultRepository via AllFaults with
 * exceptBlocked true, wrapped in a FaultPickerAdapter once configureUI runs. Search text and
 * clearing are passed on to that adapter. Selecting an item notifies the listener and then
 * dismisses. Cancelling calls cancelListener only when it was set before onStart.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.fault.FaultRepository
import br.com.lorratia.mnt.repositories.fault.specifications.AllFaults
import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.ui.adapter.FaultPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import org.koin.android.ext.android.inject

class FaultPickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Fault> {

    override var selectListener: ((Fault) -> Unit)? = null

    override var cancelListener: (() -> Unit)? = null

    private val repository by inject<FaultRepository>()
    private val exceptBlocked = true
    var adapter: FaultPickerAdapter? = null

    /**
     * requireContext throws if the fragment is not attached, so this should be called only while
     * the fragment is attached.
     */
    override fun getSearchPlaceholder(): String = requireContext().getString(R.string.search_faults)

    override fun onStart() {
        super.onStart()
        val listener = cancelListener ?: return
        // dialog!! throws if the fragment has no dialog by the time onStart runs.
        dialog!!.setOnCancelListener { listener.invoke() }
    }

    override fun configureUI(view: View) {
        hideProgress()
        val result = repository.query(AllFaults(exceptBlocked))
        val layoutManager = LinearLayoutManager(requireContext())
        // This fragment serves as the SelectableItemContract handed to the adapter.
        adapter = FaultPickerAdapter(this, result)

        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        // A null adapter, before configureUI, turns the search into a no-op.
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: Fault) {
        // Notification happens first and dismissal second. A null selectListener still dismisses.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getIntercomTrackerName(): String = "irregularity"
}
