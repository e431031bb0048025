/*
 * Presents two checkable order-type options, EQUIPMENT and LOCATION, and keeps them in step with
 * the presenter's filter. Listeners are bound and the event bus registered once the view exists,
 * and each start asks the presenter for filters. A sticky OrderFilterLoaded event then checks the
 * matching boxes, while a click flips a box, passes the new state to the presenter and records a
 * tracking event through MainActivity.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters.type

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded

import kotlinx.android.synthetic.main.fragment_order_filter_by_type.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderByTypeFilterFragment :
        BaseFragment() {

    /**
     * Resolved lazily through Koin on first access.
     */
    val presenter: OrdersContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_filter_by_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerEventBus()
        bindEvents()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, after the registration in onViewCreated, so the subscriber is
        // already listening when filters are requested.
        presenter.onReadyForFilters()
    }

    override fun onDestroyView() {
        unregisterEventBus()
        super.onDestroyView()
    }

    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN_ORDERED
    )
    /**
     * Because the subscription is sticky, the last posted event is also delivered at registration,
     * and MAIN_ORDERED queues it on the main thread. Boxes are only checked here, never cleared,
     * and other values are ignored: types holding only "LOCATION" checks that box and leaves
     * equipment as it was.
     */
    fun onFilterReceived(event: OrderFilterLoaded) {
        event.filter.types.forEach {
            when(it.value) {
                "EQUIPMENT" -> view!!.filterTypeEquipment.isChecked = true
                "LOCATION" -> view!!.filterTypeLocation.isChecked = true
            }
        }
    }

    /**
     * The cast requires a MainActivity host; the new state travels under "is_active".
     */
    private fun registerTrack(event: TrackerEvent, isChecked: Boolean) {
        (activity as MainActivity).trackOrderFilter(event, Bundle().apply {
            putBoolean("is_active", isChecked)
        })
    }

    private fun bindEvents() {
        view!!.filtersToolbarBack.setOnCloseListener {
            requireActivity().onBackPressed()
        }

        view!!.filterTypeEquipment.setOnClickListener {
            // Toggling before reading means the presenter gets the post-click state, so clicking
            // an unchecked box sends true.
            view!!.filterTypeEquipment.toggleCheck()
            val isChecked = view!!.filterTypeEquipment.isChecked
            presenter.onFilterByTypeChange("EQUIPMENT", isChecked)
            registerTrack(TrackerEvent.ORDER_FILTER_BY_TYPE_EQUIPMENT, isChecked)
        }

        view!!.filterTypeLocation.setOnClickListener {
            view!!.filterTypeLocation.toggleCheck()
            val isChecked = view!!.filterTypeLocation.isChecked
            presenter.onFilterByTypeChange("LOCATION", view!!.filterTypeLocation.isChecked)
            registerTrack(TrackerEvent.ORDER_FILTER_BY_TYPE_LOCATION, isChecked)
        }
    }
}
