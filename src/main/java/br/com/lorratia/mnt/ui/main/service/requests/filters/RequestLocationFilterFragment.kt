/*
 * Binds the location filter list to the requests presenter. After the view is created, it
 * subscribes to the event bus and requests the current filter. The RequestFilterLoaded answer
 * decides which locations appear checked. Toggles and the clear-all action go to the presenter,
 * and toggles are also tracked by location code.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters

import android.os.Bundle
import android.view.View
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.main.filters.declarations.LocationFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestLocationFilterFragment : LocationFilterFragment() {

    val presenter: RequestsContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerEventBus()
        presenter.onReadyForFilters()
    }

    /**
     * Unregistering in onDestroy keeps the subscription alive from view creation until the
     * fragment itself is destroyed.
     */
    override fun onDestroy() {
        unregisterEventBus()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        registerCheckedItems(event.filter.locations)
    }

    override fun onLocationClick(location: Location, isMarked: Boolean) {
        // The presenter is updated first; the tracking call then records the location code and
        // whether it was marked.
        presenter.onLocationFilterChange(location, isMarked)
        registerTrack(TrackerEvent.REQUEST_FILTER_BY_LOCATION, location.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onLocationFilterClear()
    }
}
