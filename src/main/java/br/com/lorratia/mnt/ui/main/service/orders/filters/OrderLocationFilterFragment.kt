/*
 * Binds the location filter list to the orders presenter, in the same way as the equipment and
 * service filters. Creating the view subscribes the fragment to the event bus and signals the
 * presenter. A loaded OrderFilterLoaded marks the locations it holds. Each user toggle or clear
 * goes to the presenter, and each toggle is also tracked.
 */
package br.com.lorratia.mnt.ui.main.service.orders.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.main.filters.declarations.LocationFilterFragment
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class OrderLocationFilterFragment : LocationFilterFragment() {

    val presenter : OrdersContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subscription comes first, so an OrderFilterLoaded sent when the presenter hears it
        // is ready is not missed.
        registerEventBus()
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Suppress("UNUSED")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event : OrderFilterLoaded) {
        // Only the locations part of the loaded filter is used; the other lists in event.filter
        // belong to the sibling fragments.
        registerCheckedItems(event.filter.locations)
    }

    override fun onLocationClick(location: Location, isMarked: Boolean) {
        presenter.onLocationFilterChange(location, isMarked)
        // The tracking event carries the location code plus the new marked state, so both checking
        // and unchecking are logged.
        registerTrack(TrackerEvent.ORDER_FILTER_BY_LOCATION, location.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onLocationFilterClear()
    }
}
