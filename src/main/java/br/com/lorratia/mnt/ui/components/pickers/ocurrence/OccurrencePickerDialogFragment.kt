/*
 * Lists occurrence types of one kind (cause, solution or problem) from a repository, filtered
 * either by family code or, when the locations chip is checked, by family and associated code.
 * getInstance sets the kind, and the limit methods set the codes; the kind and codes are kept in
 * the saved bundle across recreation. configureUI wires the chips and fills the list, reusing the
 * adapter already on it. Searches go to that adapter, and a pick calls selectListener and then
 * closes the dialog.
 */
package br.com.lorratia.mnt.ui.components.pickers.ocurrence

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.occurrence.OccurrenceTypeRepository
import br.com.lorratia.mnt.repositories.occurrence.specifications.AssociatedOccurrences
import br.com.lorratia.mnt.repositories.occurrence.specifications.OccurrencesByType
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.OccurrenceType
import br.com.lorratia.mnt.ui.adapter.OccurrenceTypeAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import com.google.android.material.chip.Chip

import io.realm.RealmResults

import org.koin.android.ext.android.inject

class OccurrencePickerDialogFragment: PickerDialogFragment(), SelectableItemContract<OccurrenceType> {

    companion object {

        /**
         * type is lateinit: a dialog made any other way fails on first use of type, unless the
         * system makes it anew from its saved state.
         */
        fun getInstance(type: Type): OccurrencePickerDialogFragment {
            val fragment = OccurrencePickerDialogFragment()
            fragment.type = type
            return fragment
        }

    }

    override var selectListener: ((OccurrenceType) -> Unit)? = null
    override var cancelListener: (() -> Unit)? = null

    private val repository: OccurrenceTypeRepository by inject()

    override fun getSearchPlaceholder(): String =
        requireContext().getString(when(type) {
            Type.CAUSE -> R.string.search_cause
            Type.SOLUTION -> R.string.search_solution
            Type.PROBLEM -> R.string.search_problem
        })

    override fun getIntercomTrackerName(): String {
        return when(type) {
            Type.CAUSE -> "cause"
            Type.SOLUTION -> "solution"
            Type.PROBLEM -> "problem"
        }
    }

    /**
     * A dialog the system made anew gets back the type and codes it was opened with; the keys match
     * those written in onSaveInstanceState.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            type = it.getSerializable("type") as Type
            familyCode = it.getString("familyCode")
            associatedCode = it.getString("associatedCode")
        }
    }

    override fun onSaveInstanceState(instance: Bundle) {
        super.onSaveInstanceState(instance)
        instance.putSerializable("type", type)
        instance.putString("familyCode", familyCode)
        instance.putString("associatedCode", associatedCode)
    }

    override fun onStart() {
        super.onStart()
        // The cancel listener is read only when the dialog starts, so one set after onStart takes
        // hold at the next start.
        cancelListener?.let { listener ->
            dialog?.setOnCancelListener {
                listener.invoke()
            }
        }
    }

    override fun configureUI(view: View) {
        this.view!!.findViewById<LinearLayout>(R.id.layout_filters_chips).visible()

        // A checked chip reloads the list from its query. Unchecking does nothing, so the last
        // results stay until the other chip is checked.
        view.findViewById<Chip>(R.id.chip_belongings).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) configureAdapter(occurrences)
        }

        view.findViewById<Chip>(R.id.chip_locations).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) configureAdapter(associatedOccurrences)
        }

        hideProgress()
        // Before any chip is checked, the list shows the family query.
        configureAdapter(occurrences)

        view.findViewById<Chip>(R.id.chip_belongings).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) configureAdapter(occurrences)
        }

        view.findViewById<Chip>(R.id.chip_locations).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) configureAdapter(associatedOccurrences)
        }

    }

    lateinit var type: Type

    fun limitSearchByFamilyCode(familyCode: String?) {
        this.familyCode = familyCode
        // The list refreshes only if an adapter already exists. Before the view is built, the code
        // is only stored, and configureUI reads it when it builds the list.
        findAdapter()?.updateData(occurrences)
    }

    private var familyCode: String? = null

    fun limitSearchByAssociated(associatedCode: String?) {
        // This does not refresh the list; the code is read only when the locations chip is
        // checked.
        this.associatedCode = associatedCode
    }

    private var associatedCode: String? = null

    private val occurrences: RealmResults<OccurrenceType>
        get() {
            // Each read runs a new query. With no family code, the query is given an empty string.
            val f = familyCode ?: ""
            return repository.query(OccurrencesByType(type.protheusType, f))
        }

    private val associatedOccurrences: RealmResults<OccurrenceType>
        get() {
            // This getter throws if no family code was set; an unset associated code becomes an
            // empty string.
            val f = familyCode!!
            val a = associatedCode ?: ""
            return repository.query(AssociatedOccurrences(f, a))
        }

    private fun findAdapter(): OccurrenceTypeAdapter? {
        return view?.findViewById<RecyclerView>(R.id.list)?.adapter as? OccurrenceTypeAdapter
    }

    /**
     * An adapter already on the list is kept and given the items; a new one is built only when none
     * exists.
     */
    private fun configureAdapter(items: RealmResults<OccurrenceType>) {

        // An adapter already present gets the new results through setItems; otherwise a new
        // adapter is built with this dialog as the receiver of picks.
        val instanceAdapter = findAdapter()?.apply { setItems(items) } ?: OccurrenceTypeAdapter(this, items)

        view?.findViewById<RecyclerView>(R.id.list)?.run {
            // A reused adapter is left in place. If the list holds some other adapter, swapAdapter
            // with false installs the new one without first removing and recycling the existing
            // views.
            if (adapter !== instanceAdapter) {
                if (adapter == null) {
                    adapter = instanceAdapter
                } else {
                    swapAdapter(instanceAdapter, false)
                }
            }
            if (layoutManager == null) {
                layoutManager = LinearLayoutManager(requireContext())
            }
            setHasFixedSize(true)
        }


    }


    override fun onItemSelected(item: OccurrenceType) {
        selectListener?.invoke(item)
        dialog?.dismiss()
    }

    override fun onSearch(query: String) {
        findAdapter()?.doQuery(query)
    }

    override fun onClearSearch() {
        findAdapter()?.clearQuery()
    }
}
