/*
 * Shows a searchable dialog of third parties read from the injected repository, with exceptBlocked
 * passed to the AllThirdPart specification. configureUI loads the list once and builds a
 * ThirdPartPickerAdapter, giving it the list and this fragment as its selection callback. Search
 * and clear requests go to the stored adapter. Picking an item calls selectListener and then
 * dismisses the dialog. cancelListener is only attached in onStart, so callers must set it before
 * the dialog starts.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.thirdpart.ThirdPartRepository
import br.com.lorratia.mnt.repositories.thirdpart.specifications.AllThirdPart
import br.com.lorratia.mnt.sync.model.input.ThirdPart
import br.com.lorratia.mnt.ui.adapter.ThirdPartPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

class ThirdPartPickerDialogFragment : PickerDialogFragment(),
    SelectableItemContract<ThirdPart> {

    private val repository: ThirdPartRepository by inject()
    private val exceptBlocked: Boolean = true
    /**
     * Stays null until configureUI runs, so searches made before then do nothing because of the
     * safe calls.
     */
    var adapter: ThirdPartPickerAdapter? = null
    override var cancelListener: (() -> Unit)? = null
    override var selectListener: ((ThirdPart) -> Unit)? = null

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_thirdparty)

    override fun onStart() {
        super.onStart()
        // The listener is read when onStart runs, so replacing cancelListener afterwards does not
        // change the dialog's cancel behaviour.
        cancelListener?.let { listener ->
            dialog!!.setOnCancelListener { listener() }
        }
    }

    override fun configureUI(view: View) {
        hideProgress()

        // The query runs on each configureUI call; exceptBlocked is fixed at true.
        val thirdParts = repository.query(AllThirdPart(exceptBlocked))
        val manager = LinearLayoutManager(requireContext())
        val adapter = ThirdPartPickerAdapter(this, thirdParts)

        this.adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).layoutManager = manager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: ThirdPart) {
        // The listener runs before dismiss, so the caller gets the item while the dialog is still
        // open.
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getIntercomTrackerName(): String {
        return "third party"
    }
}
