/*
 * Shows a searchable list of work centers in a dialog and hands the chosen one to a
 * caller-supplied listener. The data comes from the repository, queried with exceptBlocked set to
 * true. configureUI builds the adapter over that query, and the search callbacks forward text to
 * the adapter. limitSearchByCostCenter can narrow the query to one cost center at any time.
 * Picking an item calls selectListener and then dismisses the dialog; cancelling calls
 * cancelListener, which is attached in onStart.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.work.center.WorkCenterRepository
import br.com.lorratia.mnt.repositories.work.center.specifications.AllWorkCenters
import br.com.lorratia.mnt.repositories.work.center.specifications.WorkCentersByCostCenterId
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.adapter.WorkCenterAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import io.realm.RealmResults

import org.koin.android.ext.android.inject

class WorkCenterPickerDialogFragment : PickerDialogFragment(),
    SelectableItemContract<WorkCenter> {

    override var selectListener: ((WorkCenter) -> Unit)? = null
    override var cancelListener: (() -> Unit)? = null

    override fun getSearchPlaceholder(): String =
        "Buscar centro de trabalho"

    private val repository: WorkCenterRepository by inject()
    var adapter: WorkCenterAdapter? = null
    private var costCenterCode: String? = null
    private val exceptBlocked = true

    override fun getIntercomTrackerName(): String =
        "work center"

    override fun onStart() {
        super.onStart()
        // The listener is read only when the fragment starts, so it must be assigned before then;
        // when there is no dialog, nothing is attached.
        cancelListener?.let { listener ->
            dialog?.setOnCancelListener {
                listener.invoke()
            }
        }
    }

    /**
     * A null code widens the list back to all work centers.
     */
    fun limitSearchByCostCenter(costCenterCode: String?) {
        this.costCenterCode = costCenterCode
        // Before configureUI runs, adapter is null, so the code is only stored and is applied when
        // configureUI calls getCollection.
        adapter?.updateData(getCollection())
    }

    private fun getCollection() : RealmResults<WorkCenter> {
        // A code such as "A1" selects WorkCentersByCostCenterId("A1"), while null falls through
        // the elvis to AllWorkCenters.
        val spec = costCenterCode?.let {
            WorkCentersByCostCenterId(it, exceptBlocked = exceptBlocked)
        } ?: AllWorkCenters(exceptBlocked = exceptBlocked)
        // The cast requires the repository to return RealmResults for these specifications; any
        // other type throws ClassCastException.
        return repository.query(spec) as RealmResults<WorkCenter>
    }

    override fun configureUI(view: View) {
        hideProgress()
        val collection = getCollection()
        val layoutManager = LinearLayoutManager(requireContext())
        adapter = WorkCenterAdapter(this, collection)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onStartSearch() {
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onItemSelected(item: WorkCenter) {
        // The listener runs before dismiss, so the caller receives the item while the dialog still
        // exists.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }
}
