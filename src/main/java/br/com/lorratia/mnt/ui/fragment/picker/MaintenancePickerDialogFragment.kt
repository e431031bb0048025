/*
 * Shows a searchable list of maintenance sequence pairs for one equipment and service code pair,
 * and hands the chosen pair back to the caller. The codes come from attachParams or, after
 * recreation, from the saved State parcel. onCreateView then builds a MaintenancePickerDomain,
 * which loads the list and pushes it through setItems. Items received outside a search are cached
 * in searchStack, and searches filter that cache locally instead of asking the domain again. A
 * selection goes to the selectBy callback when one is set, otherwise to the attached
 * ServiceFormContract.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.IMaintenancePickerDomain
import br.com.lorratia.mnt.business.domain.MaintenancePickerDomain
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.ui.adapter.MaintenancePickerAdapter
import br.com.lorratia.mnt.ui.adapter.NoResultFoundAdapter
import br.com.lorratia.mnt.ui.contract.composer.MaintenancePickerContract
import br.com.lorratia.mnt.ui.contract.composer.ServiceFormContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

@SuppressLint("ValidFragment")
class MaintenancePickerDialogFragment : PickerDialogFragment(), MaintenancePickerContract {

    /**
     * Both codes must be non-null by onCreateView, set either by attachParams or by the restored
     * state, or the !! assertions in the domain load throw.
     */
    private var equipmentCode : String? = null
    private var serviceCode : String? = null
    private var onCancel : (() -> Unit)? = null
    private var onSelect : ((MaintenanceSequencePair) -> Unit)? = null

    override lateinit var domain : IMaintenancePickerDomain
    override fun getSearchPlaceholder() : String = getString(R.string.search_maintenances)

    /**
     * Holds the last list delivered while not searching. Every search filters this copy, so it
     * keeps the unfiltered load.
     */
    private var searchStack : List<MaintenanceSequencePair> = emptyList()
    private var informationContract: ServiceFormContract? = null

    fun attachParams(equipment : String, service : String) {
        this.equipmentCode = equipment
        this.serviceCode = service
    }

    fun attachContract(contract: ServiceFormContract) {
        this.informationContract = contract
    }

    override fun onStart() {
        super.onStart()

        // The listener reads onCancel only when the dialog is cancelled, so a later cancelBy call
        // still takes effect. It is registered only if a callback already existed at start.
        onCancel?.let {
            dialog!!.setOnCancelListener { onCancel?.invoke() }
        }
    }

    override fun cancelBy(action: () -> Unit) {
        onCancel = action
    }

    override fun selectBy(maintenance: (MaintenanceSequencePair) -> Unit) {
        onSelect = maintenance
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        // The codes must be restored before the domain load below reads them.
        onFragmentStateRestore(instance)

        val view = super.onCreateView(inflater, container, instance)

        // The domain receives this fragment as its contract, which is how loaded items reach
        // setItems.
        val domain = MaintenancePickerDomain(this)
        domain.load(equipmentCode!!, serviceCode!!)
        this.domain = domain

        return view
    }

    private fun onFragmentStateRestore(bundle : Bundle?) {
        val state : State? = bundle?.getParcelable(MAINTENANCE_DIALOG_PICKER_STATE)

        state?.let {
            // A null code in the saved state leaves the current field value unchanged.
            it.equipmentCode?.let { code -> equipmentCode = code }
            it.serviceCode?.let { code -> serviceCode = code }
        }
    }

    /**
     * Stores the codes under the same key that onFragmentStateRestore reads.
     */
    override fun onSaveInstanceState(instance: Bundle) {
        instance.putParcelable(MAINTENANCE_DIALOG_PICKER_STATE, State(equipmentCode, serviceCode))

        super.onSaveInstanceState(instance)
    }


    /**
     * The list starts with an empty adapter. setItems later swaps in a new adapter rather than
     * updating this one.
     */
    override fun configureUI(view: View) {
        view.findViewById<RecyclerView>(R.id.list).adapter = MaintenancePickerAdapter(ArrayList(), this)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
    }

    override fun onClearSearch() {
        domain.load(equipmentCode!!, serviceCode!!)
    }

    override fun onSearch(query: String) {
        // Filtering uses the inherited currentSearch value, not the query argument.
        val filtered = getSearchResults(currentSearch)
        setItems(filtered)
    }

    override fun setItems(items: List<MaintenanceSequencePair>) {
        // Search results must not overwrite the cache, or each new search would only narrow the
        // previous result.
        if (!isSearching)
            searchStack = items

        view?.let { view ->
            val list = view.findViewById<RecyclerView>(R.id.list) ?: return@let

            // An empty full load still uses the normal adapter. The no-result view, sized to the
            // list's current height, appears only for an empty search.
            if (items.isEmpty() && isSearching) {
                list.adapter = NoResultFoundAdapter(list.height)
            } else {
                list.adapter = MaintenancePickerAdapter(items, this)
            }
        }
    }

    override fun selectMaintenanceFromAdapter(maintenance : MaintenanceSequencePair) {
        dismiss()

        // apply returns the non-null callback, so the Elvis branch runs only when no selectBy
        // callback was set. The dialog is dismissed before either one is notified.
        onSelect?.apply { invoke(maintenance) } ?: informationContract?.onSelectMaintenance(maintenance)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Search state is reset and the full list is reloaded from the domain. Then the search
        // field is emptied and its right-hand search icon is put back.
        currentSearch = null
        isSearching = false

        onClearSearch()

        view?.findViewById<EditText>(R.id.search_view)?.setText("")
        view?.findViewById<EditText>(R.id.search_view)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)
    }


    /**  P R I V A T E   M E T H O D S  *******************************************************************************/

    private fun getSearchResults(query: String?) : List<MaintenanceSequencePair>  {
        // Keeps a pair when either of its two strings contains the query, ignoring case. For
        // example, with the query "oil", a pair whose second string is "Change OIL" matches.
        return searchStack.filter { (left, right) -> left.contains(query!!, true) || right.contains(query!!, true) }
    }


    override fun getIntercomTrackerName(): String = "maintenance"

    companion object {
        private const val MAINTENANCE_DIALOG_PICKER_STATE = "MAINTENANCE_DIALOG_PICKER_STATE"
    }

    /**
     * Parcels the two codes so they survive recreation. The parcel constructor reads them back in
     * the same order that writeToParcel writes them: equipment, then service.
     */
    private data class State(val equipmentCode : String?, val serviceCode : String?) : Parcelable {
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString()) {}

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(equipmentCode)
            parcel.writeString(serviceCode)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<State> {

            override fun createFromParcel(parcel: Parcel): State = State(parcel)

            override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
        }
    }

}
