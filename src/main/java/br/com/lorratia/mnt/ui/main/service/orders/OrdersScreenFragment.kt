/*
 * Drives the service-order list screen as the View side of OrdersContract. It forwards search text
 * and add-button clicks to the injected presenter, and turns the presenter's callbacks into
 * EventBus posts, snackbars, an activity launch and filter-panel navigation. The lifecycle order
 * matters: onCreateView opens the Koin scope "ORDERS_LIST_SCREEN", and onViewCreated starts the
 * presenter. Each onStart reattaches the view and rebinds the click subscription. onDestroy
 * detaches the view, disposes subscriptions, stops the presenter and closes the scope. Loaded
 * orders and filters are posted to the default EventBus as OrderByTimeRangeLoad and
 * OrderFilterLoaded, and this fragment renders neither itself.
 */
package br.com.lorratia.mnt.ui.main.service.orders

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentPagerAdapter
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.filters.OrderFilter
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.main.service.BaseServiceScreenFragment
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderByTimeRangeLoad
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import br.com.lorratia.mnt.ui.main.service.orders.filters.MainOrderFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.OrderCostCenterFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.OrderEquipmentFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.OrderLocationFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.OrderServiceFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.orderby.OrderOrderByFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.time.OrderTimeFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.type.OrderByTypeFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.filters.typeOfServices.OrderByTypeOfServiceFilterFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.InitialValueObservable
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope

class OrdersScreenFragment : BaseServiceScreenFragment(), OrdersContract.View {

    companion object {
        /**
         * Pager index returned as onSearchFocusPage. It has to change if the order of tabs built
         * by OrderTabsAdapter changes.
         */
        private const val ALL_ORDERS_TAB_INDEX = 3
    }

    //region Resources

    override val presenter: OrdersContract.Presenter by inject()

    /**
     * Holds only the add-button click subscription. It is cleared on every onStart and disposed
     * once in onDestroy.
     */
    private var disposables = CompositeDisposable()

    override val onSearchFocusPage: Int = ALL_ORDERS_TAB_INDEX

    override val toolbarName: Int = R.string.service_orders
    override val searchHint: Int = R.string.search_service_order

    override val intercomTrackerName: String = "service order"

    //endregion

    //region Lifecycle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before super.onCreateView so the scope exists while the base class builds the view.
        // The name must stay identical to the one passed to getScope in onDestroy, which closes
        // this scope.
        getOrCreateScope("ORDERS_LIST_SCREEN")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called once per view creation. Fragment onStart, by contrast, can run many times while
        // the view lives.
        presenter.onStart(this)
    }

    override fun onStart() {
        super.onStart()
        presenter.view = this
        // Clearing before rebinding keeps exactly one click subscription after each return to the
        // foreground. Without it, every restart would add another handler and one tap would create
        // several orders.
        disposables.clear()
        view?.bindEvents()
    }

    override fun onDestroy() {
        // The view is detached before teardown so the presenter keeps no reference to the
        // destroyed fragment. The scope is closed last, after the presenter has finished
        // onDestroy.
        presenter.view = null
        disposables.dispose()
        presenter.onDestroy()
        getScope("ORDERS_LIST_SCREEN").close()
        super.onDestroy()
    }

    //endregion

    //region Presenter functions

    override fun onRegisterSearchObserver(changes: InitialValueObservable<CharSequence>) {
        // The text-change stream is handed over unsubscribed. Being an InitialValueObservable, it
        // emits the current text first on subscription.
        presenter.search(changes)
    }

    //endregion

    //region Presenter callback

    override fun showOrders(range: TimeRange, orders: List<ServiceOrderVO>) {
        // Orders for one time range are broadcast, and each subscriber picks the range it shows.
        EventBus.getDefault().post(OrderByTimeRangeLoad(range, orders))
    }

    //endregion

    private fun View.bindEvents() {
        // Looked up on the receiver View, so bindEvents does nothing when onStart finds no view.
        val createButton = findViewById<FloatingActionButton>(R.id.addItemFab)

        disposables.add(
            createButton.observeClicks()
                .subscribe {
                    presenter.onCreateOrder()
                }
        )
    }

    //region View actions

    override fun hideAddOrderButton() {
        // Null-safe calls make this a no-op if the view is already gone.
        view?.findViewById<FloatingActionButton>(R.id.addItemFab)?.gone()
    }

    override fun showOrderFavorite(orderId: String, isFavorite: Boolean) {
        view?.let {
            // Message text depends on the new state, and the order id is substituted into either
            // string.
            Snackbar.make(
                it,
                if (isFavorite) {
                    getString(R.string.order_added_to_bookmarks, orderId)
                } else {
                    getString(R.string.order_removed_from_bookmarks, orderId)
                },
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    override fun showCreateOrderScreen() {
        Intent(
            requireContext(),
            OrderActivity::class.java
        ).also {
            // Launches OrderActivity in creation mode with request code 1.
            it.putExtra("mode", ViewMode.Create)
            startActivityForResult(it, 1)
        }
    }

    override fun makeTabsAdapter(): FragmentPagerAdapter {
        return OrderTabsAdapter(childFragmentManager, requireContext())
    }

    override fun showFilterData(filter: OrderFilter) {
        EventBus.getDefault().post(OrderFilterLoaded(filter))
    }

    // Counts the filters that are set to something other than their default
    override fun showFilterCounter(filter: OrderFilter) {
        // Each entry becomes null when its filter is at its default, and the non-null entries are
        // counted. For example, if only services is non-empty, excludeDelayed is true and
        // openingDateType names ALL, the count is 2. openingDateType is parsed with valueOf, which
        // throws IllegalArgumentException if it is not a constant name of OrderOpeningDateType.
        updateFilterCount(
            count = listOf(
                filter.services.takeIf { it.isNotEmpty() },
                filter.equipments.takeIf { it.isNotEmpty() },
                filter.locations.takeIf { it.isNotEmpty() },
                filter.costCenters.takeIf { it.isNotEmpty() },
                filter.typesOfService.takeIf { it.isNotEmpty() },
                filter.excludeDelayed.takeIf { it },
                filter.types.takeIf { it.isNotEmpty() },
                filter.openingDateType.takeIf { OrderOpeningDateType.valueOf(it) !== OrderOpeningDateType.ALL }
            ).filterNotNull().size
        )
    }

    /**
     * The root filter panel is shown without animation and with a null back-stack tag. The
     * sub-filter screens below differ from it on both points.
     */
    override fun showMainFilters() {
        requireMain().navigateOnFilters(
            fragment = MainOrderFilterFragment(),
            animated = false,
            backStackTag = null
        ) { it is MainOrderFilterFragment }
    }

    /**
     * Sub-filters are animated and share the "FILTERS_BACK_STACK" tag. The trailing lambda passes
     * navigateOnFilters a type check for this fragment class.
     */
    override fun showFilterOrderBy() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderOrderByFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderOrderByFilterFragment }
    }

    /**
     * Follows the same pattern as showFilterOrderBy, differing only in the fragment class and the
     * class in the type check.
     */
    override fun showFilterByTypeOfServices() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderByTypeOfServiceFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderByTypeOfServiceFilterFragment }
    }

    override fun showFilterByType() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderByTypeFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderByTypeFilterFragment }
    }

    override fun showFilterByCostCenter() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderCostCenterFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderCostCenterFilterFragment }
    }

    override fun showFilterByEquipment() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderEquipmentFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderEquipmentFilterFragment }
    }

    override fun showFilterByLocation() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderLocationFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderLocationFilterFragment }
    }

    /**
     * The fragment class and the type-check class must match, or the check tests for a different
     * screen.
     */
    override fun showFilterByService() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderServiceFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderServiceFilterFragment }
    }

    /**
     * Follows the same pattern for the time filter. Any new filter screen should copy the tag,
     * animation flag and matching type check used here.
     */
    override fun showFilterByTime() {
        requireMain()
            .navigateOnFilters(
                fragment = OrderTimeFilterFragment(),
                animated = true,
                backStackTag = "FILTERS_BACK_STACK"
            ) { it is OrderTimeFilterFragment }
    }

    //endregion
}
