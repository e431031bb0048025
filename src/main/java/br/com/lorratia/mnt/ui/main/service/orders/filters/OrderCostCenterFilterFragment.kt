/*
 * Lists cost centers for the orders filter, reusing the picker behaviour of
 * CostCenterFilterFragment. Once its view exists, it joins the event bus and asks the presenter
 * for filters. Each OrderFilterLoaded marks the cost centers already in the filter, and each
 * toggle or clear is sent back to the presenter.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.main.filters.declarations.CostCenterFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderCostCenterFilterFragment : CostCenterFilterFragment() {

    val presenter by inject<OrdersContract.Presenter>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerEventBus()
        presenter.onReadyForFilters()

    }

    override fun onDestroy() {
        // Unregistering happens only in onDestroy, while registering happens in every
        // onViewCreated.
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: OrderFilterLoaded) {
        // The marked items are replaced by the filter's costCenters on each event.
        registerCheckedItems(event.filter.costCenters)
    }

    override fun onCostCenterClick(costCenter: CostCenter, isMarked: Boolean) {
        presenter.onCostCenterFilterChange(costCenter, isMarked)
        // Analytics receive the cost center's code and its new mark state.
        registerTrack(
            TrackerEvent.ORDER_FILTER_BY_COST_CENTER,
            costCenter.code,
            isMarked
        )
    }

    override fun onAllCleared() {
        // Clearing everything goes to the presenter with no tracking event, unlike a single
        // toggle.
        presenter.onCostCenterFilterClear()
    }

}
