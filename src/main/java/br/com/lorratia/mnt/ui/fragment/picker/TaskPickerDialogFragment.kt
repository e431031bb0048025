/*
 * Lets the user pick a task, shown as PairHolder pairs, from a list supplied by TaskPickerDomain,
 * and hands the chosen pair to the attached WithTaskPicker. The domain is loaded with
 * preventiveInformation once the view exists and pushes its results back through setItems.
 * Searches then filter locally over the last list received while not searching. attachContract
 * must be called before a task is selected.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.ITaskPickerDomain
import br.com.lorratia.mnt.business.domain.TaskPickerDomain
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.ui.adapter.NoResultFoundAdapter
import br.com.lorratia.mnt.ui.adapter.TaskPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.TaskPickerContract
import br.com.lorratia.mnt.ui.contract.composer.WithTaskPicker
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

class TaskPickerDialogFragment : PickerDialogFragment(), TaskPickerContract {

    /**
     * Uninitialized until attachContract runs, so selecting a task before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contract: WithTaskPicker

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_tasks)

    override val domain: ITaskPickerDomain by lazy {
        TaskPickerDomain(this)
    }

    /**
     * Snapshot of the last list delivered while not searching. Searches filter this list, not the
     * one on screen.
     */
    private var searchStack: List<PairHolder> = ArrayList()

    var taskType: TaskType? = null

    var preventiveInformation: HashMap<String, String>? = null

    enum class TaskType {
        Preventive,
        Corrective
    }

    fun attachContract(contract: WithTaskPicker) {
        this.contract = contract
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        domain.load(preventiveInformation)
    }

    override fun configureUI(view: View) {
        view.findViewById<RecyclerView>(R.id.list).adapter = TaskPickerAdapter(ArrayList(), this)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
    }

    override fun onSearch(query: String) {
        // Filters on currentSearch from the base class; the query argument itself is not read.
        setItems(getSearchResults(currentSearch))
    }

    override fun onClearSearch() {
        domain.load(preventiveInformation)
    }

    override fun setItems(items: List<PairHolder>) {
        // Keep the unfiltered list so searches filter the full set
        if (!isSearching)
            searchStack = items

        view?.findViewById<RecyclerView>(R.id.list)?.run {
            if (items.isEmpty()) {
                // An empty result swaps in NoResultFoundAdapter sized to the list's current
                // height, for example when a filter matches nothing.
                adapter = NoResultFoundAdapter(height)
            } else {
                adapter = TaskPickerAdapter(items, this@TaskPickerDialogFragment)
            }
        }
    }

    override fun selectTaskFromAdapter(task: PairHolder) {
        dismiss()
        contract.onSelectTask(task)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Resets the search state, reloads the full list and empties the search field, restoring
        // its search icon, so no filter survives the configuration change.
        currentSearch = null
        isSearching = false
        onClearSearch()

        view?.findViewById<EditText>(R.id.search_view)?.setText("")
        view?.findViewById<EditText>(R.id.search_view)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)
    }

    /**
     * Case-insensitive substring match on either half of the pair. For example, the query "pump"
     * keeps ("Check Pump", "Monthly") through its first value.
     */
    private fun getSearchResults(query: String?): List<PairHolder> = searchStack.filter { (first, second) ->
        first!!.toLowerCase().contains(query!!.toLowerCase())
                || second!!.toLowerCase().contains(query.toLowerCase())
    }

    override fun getIntercomTrackerName(): String = "task"

}
