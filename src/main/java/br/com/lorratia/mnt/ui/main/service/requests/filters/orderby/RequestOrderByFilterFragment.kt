/*
 * Shows the single-choice sort order for the requests list and keeps it in step with the shared
 * presenter. Once the view exists, the fragment subscribes to the event bus and asks the presenter
 * for filters. A RequestFilterLoaded event then checks the item that matches the stored order.
 * Each click checks the clicked item, passes its RequestFilterOrderBy to the presenter and logs a
 * tracking event through MainActivity.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters.orderby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.RequestFilterOrderBy
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.components.filters.FilterToolbarBack
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.components.filters.mixin.RadioBehaviorCheckMixin
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestOrderByFilterFragment : BaseFragment(), RadioBehaviorCheckMixin{
    /**
     * Resolved lazily by Koin on first use, which is in onViewCreated; it receives both the
     * request for stored filters and each order change made here.
     */
    private val presenter: RequestsContract.Presenter by inject()

    /**
     * Supplies the four order items the mixin treats as one radio group. It calls requireView, so
     * it only works while the view exists, and a new option must be added here as well as in
     * bindEvents and onFilterReceived.
     */
    override fun getRadioBehaviorViews(): List<FilterCheckableItem>{
        return listOf(
            requireView().findViewById(R.id.orderByRecent) ,
            requireView().findViewById(R.id.orderByOldest) ,
            requireView().findViewById(R.id.orderHigherByPriority),
            requireView().findViewById(R.id.orderLowerByPriority)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_order_by, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration comes before onReadyForFilters, so any RequestFilterLoaded posted during
        // that call reaches onFilterReceived and is not missed.
        registerEventBus()
        presenter.onReadyForFilters()
        bindEvents()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        // valueOf matches the stored string exactly against the constant names, so "RECENT" maps
        // to RECENT, and a string with no matching constant throws IllegalArgumentException. Only
        // the matching item is set; the others keep their state.
        when (RequestFilterOrderBy.valueOf(event.filter.orderBy)) {
            RequestFilterOrderBy.RECENT -> {
                requireView().findViewById<FilterCheckableItem>(R.id.orderByRecent).isChecked = true
            }
            RequestFilterOrderBy.OLDEST -> {
                requireView().findViewById<FilterCheckableItem>(R.id.orderByOldest).isChecked = true
            }
            RequestFilterOrderBy.PRIORITY_HIGH -> {
                requireView().findViewById<FilterCheckableItem>(R.id.orderHigherByPriority).isChecked = true
            }
            RequestFilterOrderBy.PRIORITY_LOW -> {
                requireView().findViewById<FilterCheckableItem>(R.id.orderLowerByPriority).isChecked = true
            }
            else -> {
            }
        }
    }

    /**
     * Requires the host to be MainActivity, or the cast throws; for PRIORITY_HIGH the bundle
     * carries "order_filter" = "PRIORITY_HIGH".
     */
    private fun registerTrack(orderBy: RequestFilterOrderBy){
        (activity as MainActivity).trackOrderFilter(TrackerEvent.ORDER_FILTER_ORDER_BY, bundleOf("order_filter" to orderBy.name))
    }

    private fun bindEvents() {
        requireView().findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).setOnCloseListener { requireActivity().onBackPressed() }
        requireView().findViewById<FilterCheckableItem>(R.id.orderByRecent).setOnClickListener {
            // uncheckAll receives the clicked item, and the next line checks that item explicitly,
            // so it ends up checked whatever uncheckAll did to it. Clicking an item that is
            // already checked still sends the same order to the presenter again and logs it again.
            uncheckAll(requireView().findViewById(R.id.orderByRecent))
            requireView().findViewById<FilterCheckableItem>(R.id.orderByRecent).isChecked = true
            val orderBy = RequestFilterOrderBy.RECENT
            presenter.onFilterOrderByChange(orderBy)
            registerTrack(orderBy)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.orderByOldest).setOnClickListener {
            uncheckAll(requireView().findViewById(R.id.orderByOldest))
            requireView().findViewById<FilterCheckableItem>(R.id.orderByOldest).isChecked = true
            val orderBy = RequestFilterOrderBy.OLDEST
            presenter.onFilterOrderByChange(orderBy)
            registerTrack(orderBy)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.orderHigherByPriority).setOnClickListener {
            uncheckAll(requireView().findViewById(R.id.orderHigherByPriority))
            requireView().findViewById<FilterCheckableItem>(R.id.orderHigherByPriority).isChecked = true
            val orderBy = RequestFilterOrderBy.PRIORITY_HIGH
            presenter.onFilterOrderByChange(orderBy)
            registerTrack(orderBy)
        }

        requireView().findViewById<FilterCheckableItem>(R.id.orderLowerByPriority).setOnClickListener {
            uncheckAll(requireView().findViewById(R.id.orderLowerByPriority))
            requireView().findViewById<FilterCheckableItem>(R.id.orderLowerByPriority).isChecked = true
            val orderBy = RequestFilterOrderBy.PRIORITY_LOW
            presenter.onFilterOrderByChange(orderBy)
            registerTrack(orderBy)
        }
    }
}
