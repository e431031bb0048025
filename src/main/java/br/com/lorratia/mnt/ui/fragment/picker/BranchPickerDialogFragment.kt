/*
 * Shows the branches loaded by a BranchPickerDomain and lets the user filter them by code or name.
 * onCreateView creates the domain and asks it to load, and the results come back through setItems.
 * When no search is active, that list is kept as the full set, and later searches filter it in
 * memory instead of reloading. Clearing the search or a configuration change reloads from the
 * domain.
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
import br.com.lorratia.mnt.api.model.FilialProtheus
import br.com.lorratia.mnt.business.contract.IBranchPickerDomain
import br.com.lorratia.mnt.business.domain.BranchPickerDomain
import br.com.lorratia.mnt.ui.adapter.BranchPickerAdapter
import br.com.lorratia.mnt.ui.adapter.NoResultFoundAdapter
import br.com.lorratia.mnt.ui.contract.composer.BranchPickerContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

/**
 * A picker dialog to choose a branch.
 */
class BranchPickerDialogFragment : PickerDialogFragment(), BranchPickerContract {

    public override fun getSearchPlaceholder(): String = getString(R.string.branch)
    override fun getIntercomTrackerName(): String = getString(R.string.branch)

    override lateinit var domain: IBranchPickerDomain

    /**
     * Attached to the dialog only in onStart, and only if it is non-null by then.
     */
    private var onCancel: (() -> Unit)? = null
    private var searchStack: List<FilialProtheus> = ArrayList()

    override fun onStart() {
        super.onStart()

        if (onCancel != null) {
            // The non-null assertion needs the dialog to exist when onStart runs.
            this.dialog!!.setOnCancelListener {
                onCancel?.invoke()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        val view = super.onCreateView(inflater, container, instance)

        // The domain gets this fragment as its contract, so its load results come back through
        // setItems.
        domain = BranchPickerDomain(this)
        showProgress()
        domain.load()

        return view
    }

    override fun configureUI(view: View) {
        // Starts with an empty adapter, which setItems replaces once the domain delivers data.
        val adapter = BranchPickerAdapter(ArrayList())
        hideProgress()

        view.findViewById<RecyclerView>(R.id.list).run {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@BranchPickerDialogFragment.context)
            setHasFixedSize(true)
        }
    }

    //region SEARCH ENGINE

    override fun onClearSearch() {
        showProgress()
        domain.load()
    }

    override fun onSearch(query: String) {
        // Filters by currentSearch, which must be non-null here, not by the query argument.
        setItems(getSearchResults(currentSearch!!))
    }

    override fun setItems(items: List<FilialProtheus>) {
        // Only an unfiltered list becomes searchStack, so search results never shrink the set that
        // later searches run against.
        if (!isSearching) {
            searchStack = items
        }
        val view = view
        if (view != null && view.findViewById<RecyclerView>(R.id.list) != null) {
            if (items.isEmpty()) {
                // The placeholder adapter is sized to the list's current height.
                view.findViewById<RecyclerView>(R.id.list).adapter =
                    NoResultFoundAdapter(
                        view.findViewById<RecyclerView>(R.id.list).height
                    )
                hideProgress()
                return
            }

            view.findViewById<RecyclerView>(R.id.list).adapter =
                BranchPickerAdapter(items.sortedBy { it.enterpriseCode+it.branchCode })
            hideProgress()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resets the search state and reloads the full list, so no filter stays active after the
        // change.
        currentSearch = null
        isSearching = false
        onClearSearch()
        view?.findViewById<EditText?>(R.id.search_view)?.setText("")
        // Puts the search icon back on the right of the now empty field.
        view?.findViewById<EditText?>(R.id.search_view)?.setCompoundDrawablesWithIntrinsicBounds(
                /* left = */ 0,
                /* top = */ 0,
                /* right = */ R.drawable.search,
                /* bottom = */ 0
            )
    }

    /**
     * Case-insensitive substring match on the first four components of each branch. The fifth test
     * also matches the joined "code name" form, so "01 mat" finds enterprise code "01" named
     * "Matriz".
     */
    private fun getSearchResults(query: String): List<FilialProtheus> {
        val results = mutableListOf<FilialProtheus>()
        searchStack.forEach {
            val (enterpriseCode, branchCode, branchName, enterpriseName) = it
            if (enterpriseCode.contains(query,true)
                || enterpriseName.contains(query,true)
                || branchCode.contains(query,true)
                || branchName.contains(query,true)
                || "$enterpriseCode $enterpriseName".contains(query,true)
            ) {
                results.add(it)
            }
        }
        return results
    }
}
