/*
 * Shows a dialog listing executors from the injected repository, queried with AllExecutors and
 * exceptBlocked set to true, and hands the tapped one back to whoever set selectListener.
 * configureUI builds an ExecutorAdapter over the query result and attaches it to the list view.
 * Search and clear requests are then forwarded to that adapter.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.executor.ExecutorRepository
import br.com.lorratia.mnt.repositories.executor.specifications.AllExecutors
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.ui.adapter.ExecutorAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import org.koin.android.ext.android.inject

class ExecutorPickerDialogFragment : PickerDialogFragment(),
                                     SelectableItemContract<Executor> {

    override var selectListener: ((Executor) -> Unit)? = null

    override var cancelListener: (() -> Unit)? = null

    private val repository by inject<ExecutorRepository>()
    private val exceptBlocked = true
    var adapter: ExecutorAdapter? = null

    override fun onStart() {
        super.onStart()
        // The cancel listener is read only here, so one assigned after onStart is never wired to
        // the dialog. If it is null, the method returns early and no cancel handler is set.
        val listener = cancelListener ?: return
        dialog!!.setOnCancelListener { listener.invoke() }
    }

    override fun configureUI(view: View) {
        hideProgress()
        val queryResult = repository.query(AllExecutors(exceptBlocked))
        val layoutManager = LinearLayoutManager(requireContext())
        // The fragment itself is passed as the SelectableItemContract.
        adapter = ExecutorAdapter(this, queryResult)

        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        // The adapter stays null until configureUI runs, so a search before that is silently
        // ignored.
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: Executor) {
        // The caller gets the item before the dialog closes. With no listener set, a tap only
        // dismisses.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getSearchPlaceholder(): String = "Buscar executante"

    override fun getIntercomTrackerName(): String = "executor"
}
