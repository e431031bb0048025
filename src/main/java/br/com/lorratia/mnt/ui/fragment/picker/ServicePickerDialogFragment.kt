/*
 * Shows a dialog that lists services for an equipment or a location, filters them by name or code,
 * and returns the chosen one as a ServiceHolder. The caller attaches the codes, disallowed types
 * and callbacks before showing it. onCreateView restores those from saved state, builds a
 * ServicePickerDomain over this fragment and asks it to load. The domain reports back through
 * setItems, which caches the unfiltered list. Typed searches filter that cache locally, clearing
 * the search asks the domain to load again, and the shown list is further cut down by the
 * session's order permissions.
 */
package br.com.lorratia.mnt.ui.fragment.picker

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
import br.com.lorratia.mnt.business.contract.IServicePickerDomain
import br.com.lorratia.mnt.business.domain.ServicePickerDomain
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.ServiceListItem
import br.com.lorratia.mnt.business.model.holder.ServiceHolder
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.ui.adapter.NoResultFoundAdapter
import br.com.lorratia.mnt.ui.adapter.ServicePickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.ServiceFormContract
import br.com.lorratia.mnt.ui.contract.composer.ServicePickerContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

class ServicePickerDialogFragment : PickerDialogFragment(), ServicePickerContract {

    companion object {

        private const val SERVICE_PICKER_STATE = "SERVICE_PICKER_STATE"
    }

    /**
     * This is assigned in onCreateView, so onClearSearch or onSearch calls that reach it earlier
     * throw.
     */
    override lateinit var domain: IServicePickerDomain
    private var location: String? = null
    private var equipment: String? = null

    private var informationContract: ServiceFormContract? = null
    private var onCancel: (() -> Unit)? = null
    private var onSelect: ((ServiceHolder) -> Unit)? = null
    /**
     * Holds the last list delivered while not searching. getSearchResults filters this list, so a
     * search never goes back to the domain.
     */
    private var searchStack: List<ServiceListItem> = arrayListOf()

    fun attachContract(contract: ServiceFormContract) {
        informationContract = contract
    }

    fun attachParams(equipment: String) {
        this.equipment = equipment
    }

    fun attachParamsLocation(location: String) {
        this.location = location
    }

    private var disallowedTypes: List<ServiceType> = emptyList()

    override fun onStart() {
        super.onStart()
        // The handler is attached only if onCancel is non-null at this point. It reads the field
        // when the cancel happens, so a later replacement is still used.
        if (onCancel != null) {
            dialog!!.setOnCancelListener { onCancel?.invoke() }
        }
    }

    fun disallowTypes(disallowedTypes: List<ServiceType>) {
        this.disallowedTypes = disallowedTypes
    }

    override fun cancelBy(action: () -> Unit) {
        onCancel = action
    }

    override fun selectBy(service: (ServiceHolder) -> Unit) {
        onSelect = service
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, instance: Bundle?): View? {
        // Restoring first means the saved disallowed types and codes reach the domain built below.
        onFragmentStateRestore(instance)
        val view = super.onCreateView(inflater, container, instance)

        val domain = ServicePickerDomain(this)
        domain.disallowTypes(disallowedTypes)
        this.domain = domain

        // If both codes are set, both loads run, equipment first.
        equipment?.let(domain::load)
        location?.let(domain::load)

        return view
    }

    private fun onFragmentStateRestore(bundle: Bundle?) {
        val state: State? = bundle?.getParcelable(SERVICE_PICKER_STATE)

        state?.let {
            it.equipmentCode?.let { equipmentCode ->
                attachParams(equipmentCode)
            }

            it.locationCode?.let { locationCode ->
                attachParamsLocation(locationCode)
            }

            disallowTypes(it.disallowedTypes)
        }
    }

    /**
     * Only the two codes and the disallowed types survive recreation. The callbacks and the
     * attached contract are not saved.
     */
    private data class State(
            val equipmentCode: String?,
            val locationCode: String?,
            val disallowedTypes: List<ServiceType>
    ): Parcelable {

        /**
         * The write order must match createFromParcel: two strings, a count, then one enum name
         * per type.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(equipmentCode)
            parcel.writeString(locationCode)
            parcel.writeInt(disallowedTypes.size)

            disallowedTypes.forEach { type ->
                parcel.writeString(type.name)
            }
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<State> {

            override fun createFromParcel(parcel: Parcel): State {
                val equipmentCode = parcel.readString()
                val locationCode = parcel.readString()
                val disallowedSize = parcel.readInt()
                val disallowedTypes = arrayListOf<ServiceType>()

                repeat(disallowedSize) {
                    // valueOf throws if a stored name no longer matches a ServiceType constant.
                    disallowedTypes.add(ServiceType.valueOf(parcel.readString()!!))
                }

                return State(equipmentCode, locationCode, disallowedTypes)
            }

            override fun newArray(size: Int): Array<State?> = arrayOfNulls(size)
        }
    }

    override fun onSaveInstanceState(instance: Bundle) {
        val currentState = State(equipment, location, disallowedTypes)

        instance.putParcelable(SERVICE_PICKER_STATE, currentState)
        super.onSaveInstanceState(instance)
    }

    public override fun getSearchPlaceholder(): String {
        return getString(R.string.search_services)
    }

    override fun configureUI(view: View) {
        // Starts empty; the list fills when the domain calls setItems.
        view.findViewById<RecyclerView>(R.id.list).adapter = ServicePickerAdapter(arrayListOf(), this)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
    }

    override fun onClearSearch() {
        equipment?.let(domain::load)
        location?.let(domain::load)
    }

    override fun onSearch(query: String) {
        // Filters the cached searchStack by currentSearch.
        setItems(getSearchResults(currentSearch!!))
    }

    override fun setItems(items: List<ServiceListItem>) {
        // While searching, incoming items are filtered results, so the full cache is kept intact
        // for the next query.
        if (!isSearching) {
            searchStack = items
        }

        // The domain may deliver results after the view is gone, in which case only the cache is
        // updated.
        if (view == null || requireView().findViewById<RecyclerView>(R.id.list) == null) {
            return
        }

        if (items.isEmpty()) {
            // The placeholder adapter is sized to the list's current height.
            requireView().findViewById<RecyclerView>(R.id.list).adapter =
                    NoResultFoundAdapter(requireView().findViewById<RecyclerView>(R.id.list).height)
            return
        }

        verifyPortalPermissions(items)
    }

    /**
     * With both permissions, every item shows. With only PREV, only Preventive items show. Every
     * other case shows only Corrective items, so a session with neither permission still sees
     * corrective services.
     */
    private fun verifyPortalPermissions(items: List<ServiceListItem>) {
        if (SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_CORR)
            && SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_PREV)) {
            requireView().findViewById<RecyclerView>(R.id.list).adapter = ServicePickerAdapter(items, this)
            return
        } else if (!SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_CORR)
            && SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_PREV)) {
            requireView().findViewById<RecyclerView>(R.id.list).adapter =
                    ServicePickerAdapter(items.filter { it.type == ServiceType.Preventive }, this)
            return
        } else {
            requireView().findViewById<RecyclerView>(R.id.list).adapter =
                    ServicePickerAdapter(items.filter { it.type == ServiceType.Corrective }, this)
            return
        }
    }

    override fun selectServiceFromAdapter(service: ServiceListItem) {
        // The type code is "P" for Preventive and "C" for any other type.
        val holder = ServiceHolder(service.code, service.name, if (service.type == ServiceType.Preventive) "P" else "C")
        dismiss()

        // The dialog is dismissed first. onSelect takes precedence, and the form contract is used
        // only when no onSelect is set.
        onSelect?.let { it(holder) } ?: informationContract?.onSelectService(holder)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Drops the search state, reloads the full list, empties the search field and puts the
        // search icon back.
        currentSearch = null
        isSearching = false
        onClearSearch()
        view?.findViewById<EditText>(R.id.search_view)?.setText("")
        view?.findViewById<EditText>(R.id.search_view)?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.search, 0)
    }

    private fun getSearchResults(query: String): List<ServiceListItem> {
        // This is a case-insensitive substring match, so "ab" matches the code "XAB1" or the name
        // "Cabo".
        return searchStack.filter {
            it.name.contains(query, true) || it.code.contains(query, true)
        }
    }

    /**
     * The name returned for tracking.
     */
    override fun getIntercomTrackerName(): String {
        return "service"
    }
}
