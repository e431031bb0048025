/*
 * Connects the equipment filter list to the orders presenter. Once the view exists it joins the
 * event bus and tells the presenter it is ready. An OrderFilterLoaded event then pre-checks the
 * equipment already in the filter. Each tick or clear-all is forwarded to the presenter, and each
 * tick is also tracked by equipment code.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.ui.main.filters.declarations.EquipmentFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderEquipmentFilterFragment : EquipmentFilterFragment() {

    val presenter: OrdersContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bus is registered before onReadyForFilters, so an OrderFilterLoaded posted in reply
        // can reach this subscriber.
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
        // MAIN_ORDERED queues delivery on the main thread, so the checked items are only changed
        // there.
        registerCheckedItems(event.filter.equipments)
    }

    override fun onEquipmentClick(equipment: Equipment, isMarked: Boolean) {
        presenter.onEquipmentFilterChange(equipment, isMarked)
        // Records the equipment code and whether it was marked or unmarked, after the presenter
        // has been updated.
        registerTrack(TrackerEvent.ORDER_FILTER_BY_EQUIPMENT, equipment.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onEquipmentFilterClear()
    }
}
