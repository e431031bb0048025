/*
 * Presents two checkable service-type options, sent to the presenter as codes "P" and "C", and
 * mirrors the presenter's current filter onto them. The view is wired up and the event bus
 * registered when the view is created, and filters are requested again on each start. The sticky
 * OrderFilterLoaded event checks boxes from typesOfService, and each click toggles a box, reports
 * the resulting state to the presenter and logs it through MainActivity.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters.typeOfServices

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

import kotlinx.android.synthetic.main.fragment_order_filter_by_type_of_services.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderByTypeOfServiceFilterFragment : BaseFragment() {

    /**
     * Koin resolves this lazily the first time it is read.
     */
    val presenter: OrdersContract.Presenter by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_filter_by_type_of_services, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerEventBus()
        bindEvents()
    }

    override fun onStart() {
        super.onStart()
        // Repeated on every start, after the bus registration done in onViewCreated.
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
     * Sticky delivery hands over the most recent event as soon as registration happens, and
     * MAIN_ORDERED runs it on the main thread. Only "P" and "C" are matched, and only by checking:
     * a list holding just "C" checks corrective and leaves preventive untouched, so an unmatched
     * value changes nothing.
     */
    fun onFilterReceived(event: OrderFilterLoaded) {
        event.filter.typesOfService.forEach {
            when(it.value) {
                "P" -> view!!.filterTypePreventive.isChecked = true
                "C" -> view!!.filterTypeCorrective.isChecked = true
            }
        }
    }

    /**
     * Requires the host to be a MainActivity; the checked state is stored under "is_active".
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

        view!!.filterTypePreventive.setOnClickListener {
            // The toggle happens first, so isChecked is the state after the click, and that is
            // what the presenter and the tracker receive.
            view!!.filterTypePreventive.toggleCheck()
            val isChecked = view!!.filterTypePreventive.isChecked
            presenter.onFilterByTypeOfServicesChange("P", isChecked)
            registerTrack(TrackerEvent.ORDER_FILTER_BY_TYPE_PREV, isChecked)
        }

        view!!.filterTypeCorrective.setOnClickListener {
            view!!.filterTypeCorrective.toggleCheck()
            val isChecked = view!!.filterTypeCorrective.isChecked
            presenter.onFilterByTypeOfServicesChange("C", view!!.filterTypeCorrective.isChecked)
            registerTrack(TrackerEvent.ORDER_FILTER_BY_TYPE_CORR, isChecked)
        }
    }

}
