/*
 * Shows a searchable list of Speciality records from SpecialityRepository in a picker dialog and
 * reports the picked one through selectListener. configureUI loads the list into a
 * SpecialityPickerAdapter, which receives this fragment as its SelectableItemContract and calls
 * back onItemSelected. Search text is forwarded to that adapter. Listeners must be assigned before
 * onStart for cancel handling to take effect.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.speciality.SpecialityRepository
import br.com.lorratia.mnt.repositories.speciality.specifications.AllSpecialities
import br.com.lorratia.mnt.sync.model.input.Speciality
import br.com.lorratia.mnt.ui.adapter.SpecialityPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment
import org.koin.android.ext.android.inject

class SpecialityPickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Speciality> {

    private val repository: SpecialityRepository by inject()

    /**
     * Always true, and it is passed to AllSpecialities on each load.
     */
    private val exceptBlocked = true
    var adapter: SpecialityPickerAdapter? = null

    override var selectListener: ((Speciality) -> Unit)? = null
    override var cancelListener: (() -> Unit)? = null

    override fun getSearchPlaceholder(): String =
        getString(R.string.search_speciality)

    override fun onStart() {
        super.onStart()

        // The cancel listener is hooked only if one is set by the time onStart runs, so assigning
        // cancelListener later registers nothing.
        cancelListener?.run {
            dialog!!.setOnCancelListener { invoke() }
        }
    }

    override fun configureUI(view: View) {
        hideProgress()

        val results = repository.query(AllSpecialities(exceptBlocked))
        val layoutManager = LinearLayoutManager(requireContext())
        adapter = SpecialityPickerAdapter(this, results)

        view.findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        // Null-safe, so searches that arrive before configureUI has built the adapter are ignored.
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item: Speciality) {
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun getIntercomTrackerName(): String = "specialty"

}
