/*
 * Shows the warehouses of one product in a searchable dialog. Before the dialog is shown, callers
 * must call attachParams with the product and attachContract with the form to notify. onCreateView
 * asks the domain to load that product's warehouses, and setItems, part of the contract the domain
 * is built with, swaps the list adapter. While no search is active, setItems also keeps the full
 * list so that searches can filter it by warehouse code without reloading. Choosing a warehouse
 * dismisses the dialog and hands the warehouse to the contract. A configuration change clears the
 * search and reloads.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.IWarehousePickerDomain
import br.com.lorratia.mnt.business.domain.WarehousePickerDomain
import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.ui.adapter.NoResultFoundAdapter
import br.com.lorratia.mnt.ui.adapter.WarehousePickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.InputProductFormContract
import br.com.lorratia.mnt.ui.contract.composer.WarehousePickerContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import java.util.Locale

/**
 * Fragment dialog to pick a warehouse from a searchable list
 */
class WarehousePickerDialogFragment : PickerDialogFragment(), WarehousePickerContract {

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_warehouses)

    /**
     * Built on first access with this fragment as its contract; onCreateView is the first place
     * that touches it.
     */
    override val domain: IWarehousePickerDomain by lazy {
        WarehousePickerDomain(this)
    }

    /**
     * Accessing this before attachContract throws UninitializedPropertyAccessException when a
     * warehouse is selected.
     */
    lateinit var contract: InputProductFormContract
    /**
     * Must be set through attachParams before onCreateView, which dereferences it with !!.
     */
    private var product: String? = null
    /**
     * Holds the last unfiltered list; searches filter this copy, not the adapter's contents.
     */
    private var searchStack: List<Warehouse> = ArrayList()

    /**
     * Attach contract
     */
    fun attachContract(contract: InputProductFormContract) {
        this.contract = contract
    }

    /**
     * Attach parameters to picker
     */
    fun attachParams(product: String) {
        this.product = product
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        domain.load(product!!)

        return view
    }

    override fun configureUI(view: View) {
        view.findViewById<RecyclerView>(R.id.list).adapter =
            WarehousePickerAdapter(ArrayList<Warehouse>(), this)
        view.findViewById<RecyclerView>(R.id.list).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
    }


    override fun onSearch(query: String) {
        // Filters using currentSearch, the search text held by the base class.
        setItems(getSearchResults(currentSearch))
    }

    /**
     * Reload the warehouses of the current product
     */
    override fun onClearSearch() {
        domain.load(product)
    }

    override fun setItems(items: List<Warehouse>) {
        // Filtered results must not replace the full list, or a later, wider query could not bring
        // items back. For example, with the list [A1, B2], the search "a" shows [A1]; if [A1] were
        // stored, a search for "b" would find nothing.
        if (!isSearching) {
            searchStack = items
        }
        val empty = items.isEmpty()
        val list = view?.findViewById<RecyclerView>(R.id.list)
        if (empty) {
            // Empty results get a placeholder adapter sized to the list's current height.
            list?.adapter =
                NoResultFoundAdapter(requireView().findViewById<RecyclerView>(R.id.list).height)
        } else {
            list?.adapter = WarehousePickerAdapter(items, this)
        }
    }

    /**
     * Dismiss and call contract listener when selecting warehouse from adapter list
     */
    override fun selectWarehouseFromAdapter(warehouse: Warehouse) {
        // Closes the dialog before the form reacts to the chosen warehouse.
        dismiss()
        contract.onSelectWarehouse(warehouse)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Search state is cleared before the reload, so the list it delivers to setItems is stored
        // again as the full list.
        currentSearch = null
        isSearching = false
        onClearSearch()
        val searchFormView = view?.findViewById<EditText>(R.id.search_view)
        // Empties the search field and restores the plain search icon on its right.
        searchFormView?.setText("")
        view?.findViewById<EditText>(R.id.search_view)
            ?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)
    }

    private fun getSearchResults(query: String?): List<Warehouse> {
        val results: MutableList<Warehouse> = ArrayList()
        for (item in searchStack) {
            // Matching is case-insensitive: code "WH-01" and query "wh" are both lowercased, so
            // "wh-01" contains "wh" and the warehouse is kept.
            val code = item.code.lowercase(Locale.getDefault())
            if (code.contains(query!!.lowercase(Locale.getDefault()))) {
                results.add(item)
            }
        }
        return results
    }

    override fun getIntercomTrackerName(): String {
        return "warehouse"
    }
}
