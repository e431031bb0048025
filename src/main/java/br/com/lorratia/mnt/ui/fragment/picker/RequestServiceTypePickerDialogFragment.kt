/*
 * Shows a dialog listing service types fetched from the repository and hands the tapped one to
 * selectListener before closing. configureUI runs the query once, wraps the results in a
 * ServiceTypeAdapter and keeps that adapter so the search callbacks can filter or reset it in
 * place. The cancel callback is bound to the dialog in onStart, so it has to be set before the
 * dialog starts.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.type.ServiceTypeRepository
import br.com.lorratia.mnt.repositories.service.type.specifications.AllServiceTypes
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.adapter.ServiceTypeAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

class RequestServiceTypePickerDialogFragment : PickerDialogFragment(), SelectableItemContract<ServiceType> {

    companion object {

        const val TYPE_OF_SERVICE = "TYPE_OF_SERVICE"
    }

    private val repository: ServiceTypeRepository by inject()
    var adapter: ServiceTypeAdapter? = null
    private val exceptBlocked = true

    override fun onStart() {
        super.onStart()
        // The dialog gets a wrapper around the listener held at this moment, so a cancelListener
        // assigned after onStart is never attached.
        cancelListener?.let { listener -> dialog!!.setOnCancelListener { listener.invoke() } }
    }

    override fun configureUI(view: View) {
        hideProgress()

        // exceptBlocked never changes, so the specification is always built with true.
        val results = repository.query(AllServiceTypes(exceptBlocked))
        val manager = LinearLayoutManager(requireContext())
        val adapter = ServiceTypeAdapter(this, results)

        // Until this runs, adapter is null and onSearch and onClearSearch do nothing.
        this.adapter = adapter

        view.findViewById<RecyclerView>(R.id.list).layoutManager = manager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override var cancelListener: (() -> Unit)? = null
    override var selectListener: ((ServiceType) -> Unit)? = null

    override fun onItemSelected(item: ServiceType) {
        selectListener?.invoke(item)
        // The listener runs before the dialog closes.
        dialog?.dismiss()
    }

    override fun onStartSearch() {}

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun getIntercomTrackerName(): String {
        return "type of service"
    }

    override fun getSearchPlaceholder(): String = "Buscar tipo de serviço"
}
