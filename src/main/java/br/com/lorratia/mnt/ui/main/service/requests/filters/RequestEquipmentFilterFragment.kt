/*
 * Connects the equipment filter list to the requests presenter. Once the view exists, it joins the
 * event bus and asks the presenter for the current filter. The equipments carried by the
 * RequestFilterLoaded reply are then shown as checked. Each toggle goes to the presenter and is
 * tracked, and clearing all is forwarded too.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.ui.main.filters.declarations.EquipmentFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestEquipmentFilterFragment : EquipmentFilterFragment() {

    val presenter: RequestsContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering before onReadyForFilters lets a RequestFilterLoaded posted in response reach
        // onFilterReceived.
        registerEventBus()
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    /**
     * MAIN_ORDERED runs this handler on the main thread, queued rather than inside the poster's
     * call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        registerCheckedItems(event.filter.equipments)
    }

    override fun onEquipmentClick(equipment: Equipment, isMarked: Boolean) {
        presenter.onEquipmentFilterChange(equipment, isMarked)
        registerTrack(TrackerEvent.REQUEST_FILTER_BY_EQUIPMENT, equipment.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onEquipmentFilterClear()
    }
}
