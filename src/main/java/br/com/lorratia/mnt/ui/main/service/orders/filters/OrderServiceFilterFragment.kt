/*
 * Links the service filter checklist to the orders presenter. After the view is built the fragment
 * listens on the event bus and announces readiness. The presenter's OrderFilterLoaded reply then
 * pre-marks the selected services. Each toggle or clear-all is pushed back to the presenter, and
 * each toggle is also logged with the service code.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.ui.main.filters.declarations.ServiceFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderServiceFilterFragment : ServiceFilterFragment() {

    val presenter: OrdersContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subscribing before onReadyForFilters means a filter posted in response can already be
        // received here.
        registerEventBus()
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Suppress("UNUSED")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: OrderFilterLoaded) {
        // The event is handled on the main thread in posting order, and only its services list is
        // applied to the checklist.
        registerCheckedItems(event.filter.services)
    }

    override fun onServiceClick(service: Service, isMarked: Boolean) {
        presenter.onServiceFilterChange(service, isMarked)
        // Logs the service code and whether it became marked, after the presenter has been told of
        // the change.
        registerTrack(TrackerEvent.ORDER_FILTER_BY_SERVICE, service.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onServiceFilterClear()
    }
}
