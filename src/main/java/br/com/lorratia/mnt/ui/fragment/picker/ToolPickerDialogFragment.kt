/*
 * Shows a searchable dialog of tools read from the injected repository, with the fixed
 * exceptBlocked flag passed to the AllTools specification. configureUI loads the list once and
 * builds a ToolPickerAdapter, passing this fragment as the selection callback. Search text and
 * clear requests go to that adapter. Selecting a tool notifies selectListener and then dismisses
 * the dialog. cancelListener is attached in onStart, so it must be set before the dialog starts.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.tool.ToolRepository
import br.com.lorratia.mnt.repositories.tool.specifications.AllTools
import br.com.lorratia.mnt.sync.model.input.Tool
import br.com.lorratia.mnt.ui.adapter.ToolPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

class ToolPickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Tool> {

    private val repository: ToolRepository by inject()
    private val exceptBlocked: Boolean = true
    override var cancelListener: (() -> Unit)? = null
    override var selectListener: ((Tool) -> Unit)? = null

    /**
     * Null until configureUI, so onSearch and onClearSearch do nothing before the list is built.
     */
    private var adapter: ToolPickerAdapter? = null

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_tool)

    override fun onStart() {
        super.onStart()
        // Only a listener present at onStart is attached; one assigned later is not used for
        // cancel.
        cancelListener?.let { listener ->
            dialog!!.setOnCancelListener { listener() }
        }
    }

    override fun configureUI(view: View) {
        hideProgress()

        // exceptBlocked is always true here, so the specification always gets the same flag.
        val tools = repository.query(AllTools(exceptBlocked))
        val manager = LinearLayoutManager(requireContext())
        val adapter = ToolPickerAdapter(this, tools)

        this.adapter = adapter
        // Reads the fragment's own view rather than the configureUI parameter.
        this.view!!.findViewById<RecyclerView>(R.id.list).layoutManager = manager
        this.view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
        this.view!!.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: Tool) {
        // Notifies the caller first, then closes the dialog.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getIntercomTrackerName(): String {
        return "tool"
    }
}
