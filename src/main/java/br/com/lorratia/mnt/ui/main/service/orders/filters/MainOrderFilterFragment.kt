/*
 * Shows a summary of the current order filter in the drawer and passes each tap to the shared
 * orders presenter. When the view is created, the fragment joins the event bus, asks the presenter
 * for filters and binds the clicks. The presenter answers with OrderFilterLoaded, and
 * onFilterReceived then redraws every row from that filter. The rows are redrawn after the
 * location-permission check runs. Each click only calls a presenter method, so rows change only
 * when a later OrderFilterLoaded reaches this fragment.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.OrderFilter
import br.com.lorratia.mnt.business.model.filters.OrderFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.components.filters.FilterItemView
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import com.google.android.material.button.MaterialButton
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class MainOrderFilterFragment : BaseFragment() {


    /**
     * The presenter comes from the Koin container by interface, so this fragment and the
     * sub-filter fragments can share one presenter if the module provides it that way.
     */
    val presenter: OrdersContract.Presenter by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_main_order_filter,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration comes before onReadyForFilters so that an OrderFilterLoaded posted in reply
        // has a registered subscriber to reach.
        registerEventBus()
        presenter.onReadyForFilters()
        bindEvents()

    }

    /**
     * Subscription and click streams end with the view; onViewCreated starts them again.
     */
    override fun onDestroyView() {
        unregisterEventBus()
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the post comes from the main
     * thread, so the handler never runs inside the poster's call stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: OrderFilterLoaded) {
        // Visibility is set on each event, so the permission and feature checks are re-read every
        // time the filter reloads.
        portalPerssionVerifyFilters()
        val filter = event.component1()
        applyOrderBy(filter)
        applyTypeOfService(filter)
        applyType(filter)
        applyEntities(filter)
        applyTime(filter)
        // The checkbox is set straight from the filter, so its state follows the presenter rather
        // than the last tap.
        requireView().findViewById<FilterCheckableItem>(R.id.excludeDelayed).isChecked = filter.excludeDelayed
    }

    // Location filters are hidden when the user lacks permission or the portal lacks support
    private fun portalPerssionVerifyFilters(){

        if(!SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER) || !FeatureSupportService.hasSupportForLocation()){
            requireView().findViewById<FilterItemView>(R.id.filterType).visibility = View.GONE
            requireView().findViewById<View>(R.id.filterTypeDividerOrder).visibility = View.GONE

            requireView().findViewById<FilterItemView>(R.id.filterLocation).visibility = View.GONE
            requireView().findViewById<View>(R.id.filterLocationDivider).visibility = View.GONE
        }

    }

    private fun applyOrderBy(filter: OrderFilter) {

        // valueOf throws IllegalArgumentException when orderBy is not an exact constant name. The
        // when has no else branch, so RECENT and OLDEST are the only constants.
        val resId = when (OrderFilterOrderBy.valueOf(filter.orderBy)) {
            OrderFilterOrderBy.RECENT -> R.string.order_by_recent
            OrderFilterOrderBy.OLDEST -> R.string.order_by_older
        }

        requireView().findViewById<FilterItemView>(R.id.filterOrderBy)
            .setValue(getString(resId))

    }

    private fun applyTypeOfService(filter: OrderFilter) {

        // Service-type codes become labels: for example ["P", "X"] becomes [preventive, unknown].
        // Any code other than P or C shows the unknown label.
        val types = filter.typesOfService.map {
            when (it.value) {
                "P" -> R.string.preventive
                "C" -> R.string.corrective
                else -> R.string.unknown
            }
        }.map { getString(it) }

        // An empty list shows the row's default text instead of an empty value list.
        if (types.isNotEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterByTypeOfServices)
                .setValues(types)
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterByTypeOfServices)
                .resetToDefaultValue()
        }

    }

    private fun applyTime(filter: OrderFilter) {

        // valueOf fails on any unknown name. ALL maps to null, which is how the row falls back to
        // its default text.
        val times: Int? = when (OrderOpeningDateType.valueOf(filter.openingDateType)) {
            OrderOpeningDateType.ALL -> null
            OrderOpeningDateType.TODAY -> R.string.today
            OrderOpeningDateType.WEEK -> R.string.week
            OrderOpeningDateType.MONTH -> R.string.month
            OrderOpeningDateType.CUSTOM -> R.string.filter_time_custom
        }

        if (times != null) {

            requireView().findViewById<FilterItemView>(R.id.filterOpeningDate)
                .setValue(getString(times))

        } else {

            requireView().findViewById<FilterItemView>(R.id.filterOpeningDate)
                .resetToDefaultValue()

        }

    }

    private fun applyType(filter: OrderFilter) {

        // Any value other than EQUIPMENT or LOCATION shows the "all" label. This row is still
        // filled when it is hidden.
        val types = filter.types.map {

            when (it.value) {
                "EQUIPMENT" -> R.string.equipment
                "LOCATION" -> R.string.location
                else -> R.string.all
            }


        }.map { getString(it) }

        if (types.isNotEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterType)
                .setValues(types)
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterType)
                .resetToDefaultValue()
        }

    }

    private fun applyEntities(filter: OrderFilter) {

        // Cost centers, services, equipments and locations show their raw values with no
        // translation. Each empty list resets its row to the default text.
        if (filter.costCenters.isEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterCostCenter)
                .resetToDefaultValue()
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterCostCenter)
                .setValues(filter.costCenters.map { it.value })
        }

        if (filter.services.isEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterService)
                .resetToDefaultValue()
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterService)
                .setValues(filter.services.map { it.value })
        }

        if (filter.equipments.isEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterEquipment)
                .resetToDefaultValue()
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterEquipment)
                .setValues(filter.equipments.map { it.value })
        }

        if (filter.locations.isEmpty()) {
            requireView().findViewById<FilterItemView>(R.id.filterLocation)
                .resetToDefaultValue()
        } else {
            requireView().findViewById<FilterItemView>(R.id.filterLocation)
                .setValues(filter.locations.map { it.value })
        }

    }

    /**
     * The initializer runs at construction, so this exists before the first bindEvents.
     * onDestroyView clears it, and clearing still accepts new items, so the next view can add to
     * it again.
     */
    private val disposables = CompositeDisposable()

    private fun bindEvents() {

        // The completed button closes the end drawer of the host. The host must be MainActivity,
        // or the cast fails.
        requireView().findViewById<MaterialButton>(R.id.completedButton)
            .observeClicks()
            .subscribe {
                (activity as MainActivity).toggleEndDrawer()
            }
            .apply(disposables::add)

        requireView().findViewById<FilterCheckableItem>(R.id.excludeDelayed).setOnClickListener {

            // The toggle runs before isChecked is read, so the presenter and the tracker both
            // receive the new state. For example, a box that was unchecked reports true.
            requireView().findViewById<FilterCheckableItem>(R.id.excludeDelayed).toggleCheck()
            val check = requireView().findViewById<FilterCheckableItem>(R.id.excludeDelayed)
                .isChecked

            presenter.onFilterDelayedChange(check)
            (activity as MainActivity).trackOrderFilter(
                TrackerEvent.ORDER_FILTER_EXCLUDE_DELAYED, Bundle().apply {
                    putBoolean("is_active", check)
                }
            )
        }

        requireView().findViewById<FilterItemView>(R.id.filterOrderBy).setOnClickListener {
            presenter.onFilterOrderByClick()
        }

        requireView().findViewById<FilterItemView>(R.id.filterByTypeOfServices).setOnClickListener {
            presenter.onFilterByTypeOfServices()
        }

        requireView().findViewById<FilterItemView>(R.id.filterOpeningDate).setOnClickListener {
            presenter.onFilterByTime()
        }

        requireView().findViewById<FilterItemView>(R.id.filterCostCenter).setOnClickListener {
            presenter.onFilterByCostCenter()
        }

        requireView().findViewById<FilterItemView>(R.id.filterEquipment).setOnClickListener {
            presenter.onFilterByEquipment()
        }

        requireView().findViewById<FilterItemView>(R.id.filterLocation).setOnClickListener {
            presenter.onFilterByLocation()
        }

        requireView().findViewById<FilterItemView>(R.id.filterService).setOnClickListener {
            presenter.onFilterByService()
        }

        requireView().findViewById<FilterItemView>(R.id.filterType).setOnClickListener {
            presenter.onFilterByType()
        }

        // Clear-all only notifies the presenter, and the rows reset when the resulting filter
        // arrives.
        requireView().findViewById<MaterialButton>(R.id.clearButton).setOnClickListener {
            presenter.onFilterClearAll()
        }
    }

}
