/*
 * Connects the shared cost center filter list to the requests screen. It asks the requests
 * presenter for the current filter, marks the cost centers that filter holds, and reports each
 * check, uncheck and clear back to the presenter.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters

import android.os.Bundle
import android.view.View

import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.main.filters.declarations.CostCenterFilterFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class RequestCostCenterFilterFragment : CostCenterFilterFragment() {
    val presenter: RequestsContract.Presenter by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // It subscribes first and then asks the presenter, so the event produced by that request
        // can reach onFilterReceived.
        registerEventBus()
        presenter.onReadyForFilters()
    }

    override fun onDestroy() {
        unregisterEventBus()

        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {
        registerCheckedItems(event.filter.costCenters)
    }

    override fun onCostCenterClick(costCenter: CostCenter, isMarked: Boolean) {
        presenter.onCostCenterFilterChange(costCenter, isMarked)
        // Each toggle is tracked with the cost center code and its new checked state, after the
        // presenter has been told.
        registerTrack(TrackerEvent.REQUEST_FILTER_BY_COST_CENTER, costCenter.code, isMarked)
    }

    override fun onAllCleared() {
        presenter.onCostCenterFilterClear()
    }
}
