/*
 * Shows cost centers from the repository, with blocked ones left out, and hands searching to the
 * adapter. The adapter reports a pick through onItemSelected, which passes the item to
 * selectListener and dismisses the dialog. cancelListener is attached in onStart, so it has to be
 * set before the dialog starts.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.repositories.cost.center.specifications.AllCostCenters
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.adapter.CostCenterAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

/**
 * A picker dialog to choose a cost center.
 */
class CostCenterPickerDialogFragment : PickerDialogFragment(),
    SelectableItemContract<CostCenter> {

    override fun getSearchPlaceholder() = requireContext().getString(R.string.search_cost_center)
    override fun getIntercomTrackerName() = "cost center"

    private val repository: CostCenterRepository by inject()
    var adapter: CostCenterAdapter? = null
    /**
     * Passed to AllCostCenters as true, so the query leaves out blocked cost centers.
     */
    private val exceptBlocked = true
    override var cancelListener: (() -> Unit)? = null
    override var selectListener: ((CostCenter) -> Unit)? = null

    /**
     * No extra work is done when a search starts, because filtering happens in the adapter.
     */
    override fun onStartSearch() {}

    override fun onStart() {
        super.onStart()
        cancelListener?.let { listener ->
            this.dialog!!.setOnCancelListener {
                listener()
            }
        }
    }

    override fun configureUI(view: View) {
        // The repository query runs synchronously right here, so the progress indicator is hidden
        // straight away.
        hideProgress()
        val costCenters = repository.query(AllCostCenters(exceptBlocked))
        val llm = LinearLayoutManager(requireContext())
        // The adapter gets this fragment as its contract so it can call onItemSelected.
        adapter = CostCenterAdapter(this,costCenters)
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = llm
            adapter = this@CostCenterPickerDialogFragment.adapter
            setHasFixedSize(false)
        }
    }

    override fun onItemSelected(item: CostCenter) {
        selectListener?.invoke(item)
        // The dialog closes after the listener runs, whether or not a listener is set.
        dialog?.dismiss()
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

}
