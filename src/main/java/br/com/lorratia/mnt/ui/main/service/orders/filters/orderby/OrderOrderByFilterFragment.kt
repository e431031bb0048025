/*
 * Shows a screen for picking between two order sort options, recent and oldest, and keeps their
 * checkboxes acting as a single choice. Once the view exists, the fragment subscribes to the event
 * bus and wires the clicks. On start it asks the presenter for filters, and an incoming
 * OrderFilterLoaded event checks the item that matches. Each click updates both items, passes the
 * choice to the presenter and logs a tracking event.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters.orderby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.OrderFilterOrderBy
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.components.filters.FilterToolbarBack
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderOrderByFilterFragment : BaseFragment() {

    /**
     * Koin resolves this lazily, on first access.
     */
    val presenter: OrdersContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_order_by_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribing here, before onStart calls onReadyForFilters, means a filter event posted in
        // response can be received.
        registerEventBus()
        bindEvents()
    }

    override fun onStart() {
        super.onStart()
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so touching views here runs on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: OrderFilterLoaded) {
        // valueOf throws IllegalArgumentException if orderBy is not an exact constant name; any
        // other constant leaves both items unchanged.
        when (OrderFilterOrderBy.valueOf(event.filter.orderBy)) {
            OrderFilterOrderBy.RECENT -> view!!.findViewById<FilterCheckableItem>(R.id.orderByRecent).isChecked = true
            OrderFilterOrderBy.OLDEST -> view!!.findViewById<FilterCheckableItem>(R.id.orderByOldest).isChecked = true
            else -> {
            }
        }
    }

    /**
     * Records the choice under the key "order_by" as the enum name, for example "RECENT"; the cast
     * throws if the host activity is not MainActivity.
     */
    private fun registerTrack(orderBy: OrderFilterOrderBy) {
        (activity as MainActivity).trackOrderFilter(
                TrackerEvent.ORDER_FILTER_ORDER_BY,
                Bundle().apply { putString("order_by", orderBy.name) }
        )
    }

    /**
     * Needs a non-null view, so it must run from onViewCreated or later.
     */
    private fun bindEvents() {
        view!!.findViewById<FilterToolbarBack>(R.id.filtersToolbarBack).apply {
            setOnCloseListener {
                requireActivity().onBackPressed()
            }
        }

        view!!.findViewById<FilterCheckableItem>(R.id.orderByRecent).apply {
            setOnClickListener {
                // Unchecking the other item first keeps at most one option checked.
                view!!.findViewById<FilterCheckableItem>(R.id.orderByOldest).isChecked = false
                view!!.findViewById<FilterCheckableItem>(R.id.orderByRecent).isChecked = true
                presenter.onFilterOrderByChange(OrderFilterOrderBy.RECENT)
                registerTrack(OrderFilterOrderBy.RECENT)
            }
        }

        view!!.findViewById<FilterCheckableItem>(R.id.orderByOldest).apply {
            setOnClickListener {
                view!!.findViewById<FilterCheckableItem>(R.id.orderByRecent).isChecked = false
                view!!.findViewById<FilterCheckableItem>(R.id.orderByOldest).isChecked = true
                presenter.onFilterOrderByChange(OrderFilterOrderBy.OLDEST)
                registerTrack(OrderFilterOrderBy.OLDEST)
            }
        }
    }
}
