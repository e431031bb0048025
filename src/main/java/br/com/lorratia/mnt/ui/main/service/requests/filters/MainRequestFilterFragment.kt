/*
 * Shows the current request filter as a summary panel and sends taps on each filter row to the
 * requests presenter. When the view is created, it joins the event bus, asks the presenter for the
 * filters and wires up the click handlers. Each RequestFilterLoaded event then rewrites the rows
 * from the filter it carries, and a row goes back to its default text when its list is empty or
 * its value maps to nothing. The completed button closes the end drawer of MainActivity, and
 * onDestroyView undoes both the bus registration and the click stream.
 */
package br.com.lorratia.mnt.ui.main.service.requests.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.events.RequestFilterLoaded

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_main_request_filter.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

class MainRequestFilterFragment : BaseFragment() {
    /**
     * Injected by Koin; the cost center filter fragment injects the same contract type and also
     * calls onReadyForFilters to receive the filter.
     */
    val presenter: RequestsContract.Presenter by inject()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_main_request_filter, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration comes before the presenter call so that a RequestFilterLoaded posted in
        // response is not missed; with MAIN_ORDERED the event is delivered on the main thread
        // after the posting call returns.
        registerEventBus()
        presenter.onReadyForFilters()
        bindEvents()
    }

    override fun onDestroyView() {
        // disposables holds the completedButton subscription, so clearing it here stops that
        // stream along with the event bus handler; onViewCreated starts both again.
        unregisterEventBus()

        disposables.clear()
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFilterReceived(event: RequestFilterLoaded) {

        // Visibility is checked on every event, before any values are written, and this step only
        // ever hides rows.
        portalPerssionVerifyFilters()
        // Destructuring takes the event's first component as the filter that each apply step below
        // reads.
        val (requestFilter) = event
        applyOrderBy(requestFilter)
        applyType(requestFilter)
        applySituation(requestFilter)
        applyEntities(requestFilter)
        applyTime(requestFilter)
    }

    // Hides the type and location filters when location requests are not permitted or not supported
    private fun portalPerssionVerifyFilters() {

        if (!SessionService.hasPermission(PortalTreePermission.LOCATION_SS) || !FeatureSupportService.hasSupportForLocation()) {
            requireView().filterType.visibility = View.INVISIBLE
            requireView().filterTypeDividerRequest.visibility = View.INVISIBLE
            requireView().filterLocationDividerRequest.visibility = View.GONE
            requireView().filterLocationRequest.visibility = View.GONE
        }
    }

    private fun applyOrderBy(filter: RequestFilter) {
        // orderBy holds an enum name, and valueOf throws IllegalArgumentException for any other
        // string, which stops the update before the later rows are written.
        val stringResId = when (RequestFilterOrderBy.valueOf(filter.orderBy)) {
            RequestFilterOrderBy.RECENT -> R.string.order_by_recent
            RequestFilterOrderBy.OLDEST -> R.string.order_by_older
            RequestFilterOrderBy.PRIORITY_HIGH -> R.string.order_by_higher_priority
            RequestFilterOrderBy.PRIORITY_LOW -> R.string.order_by_lower_priority
        }

        requireView().filterOrderBy.setValue(getString(stringResId))
    }

    private fun applySituation(filter: RequestFilter) {
        val mappedSituations = filter.situations.map {
            // Situation codes map to labels, and any other code shows the unknown label; for
            // example, the values D and X give the distributed label followed by the unknown
            // label, in list order.
            val stringResId = when (it.value) {
                "D" -> R.string.request_distributed
                "E" -> R.string.request_feedback
                "A" -> R.string.in_analysis
                else -> R.string.unknown
            }

            getString(stringResId)
        }

        // An empty selection restores the row's default text instead of leaving the labels from an
        // earlier filter.
        if (mappedSituations.isNotEmpty()) {
            requireView().filterBySituation.setValues(mappedSituations)
        } else {
            requireView().filterBySituation.resetToDefaultValue()
        }
    }

    private fun applyType(filter: RequestFilter) {

        // Types other than EQUIPMENT and LOCATION show the all label, and the list is still
        // applied as given, so a single unmatched type yields a single all entry.
        val mappedSituations = filter.types.map {
            val stringResId = when (it.value) {
                "EQUIPMENT" -> R.string.equipment
                "LOCATION" -> R.string.location
                else -> R.string.all
            }

            getString(stringResId)
        }

        if (mappedSituations.isNotEmpty()) {
            requireView().filterType.setValues(mappedSituations)
        } else {
            requireView().filterType.resetToDefaultValue()
        }
    }

    private fun applyEntities(filter: RequestFilter) {

        val costCenters = filter.costCenters
        if (costCenters.isEmpty()) {
            requireView().filterCostCenter.resetToDefaultValue()
        } else {
            // Cost centers, service types, equipments and locations are shown by their raw value
            // strings with no label lookup, and each of these rows resets when its list is empty.
            val mappedCostCenters = costCenters.map { it.value }

            requireView().filterCostCenter.setValues(mappedCostCenters)
        }

        val services = filter.serviceTypes
        if (services.isEmpty()) {
            requireView().filterService.resetToDefaultValue()
        } else {
            val mappedServices = services.map { it.value }

            requireView().filterService.setValues(mappedServices)
        }

        val equipments = filter.equipments
        if (equipments.isEmpty()) {
            requireView().filterEquipment.resetToDefaultValue()
        } else {
            val mappedEquipments = equipments.map { it.value }

            requireView().filterEquipment.setValues(mappedEquipments)
        }

        val locations = filter.locations
        if (locations.isEmpty()) {
            requireView().filterLocationRequest.resetToDefaultValue()
        } else {
            val mappedLocations = locations.map { it.value }

            requireView().filterLocationRequest.setValues(mappedLocations)
        }


    }

    private fun applyTime(filter: RequestFilter) {
        // ALL maps to null, which the branch below turns into the default text, so no explicit
        // label is set for it; valueOf throws here as well for any name outside the enum.
        val stringResId = when (RequestOpeningType.valueOf(filter.openingDateType)) {
            RequestOpeningType.ALL -> null

            RequestOpeningType.SEVEN_DAYS -> R.string.seven_days_ago

            RequestOpeningType.FIFTEEN_DAYS -> R.string.fifteen_days_ago

            RequestOpeningType.THIRTY_DAYS -> R.string.thirty_days_ago

            RequestOpeningType.TODAY -> R.string.today

            RequestOpeningType.CUSTOM -> R.string.filter_time_custom
        }

        if (stringResId != null) {
            requireView().filterOpeningDate.setValue(getString(stringResId))
        } else {
            requireView().filterOpeningDate.resetToDefaultValue()
        }
    }

    private fun bindEvents() {
        // Only this click stream goes into disposables, while the plain listeners below are set on
        // the view itself; the cast throws ClassCastException if the host activity is not a
        // MainActivity.
        disposables.add(requireView().completedButton.observeClicks().subscribe {
            (activity as MainActivity).toggleEndDrawer()
        })

        // Each row only reports the tap to the presenter; this fragment changes a row's text only
        // in onFilterReceived.
        requireView().clearButton.setOnClickListener {
            presenter.onFilterClearAll()
        }

        requireView().filterOrderBy.setOnClickListener {
            presenter.onFilterOrderByClick()
        }

        requireView().filterBySituation.setOnClickListener {
            presenter.onFilterBySituation()
        }

        requireView().filterOpeningDate.setOnClickListener {
            presenter.onFilterByTime()
        }

        requireView().filterCostCenter.setOnClickListener {
            presenter.onFilterByCostCenter()
        }

        requireView().filterService.setOnClickListener {
            presenter.onFilterByService()
        }

        requireView().filterEquipment.setOnClickListener {
            presenter.onFilterByEquipment()
        }

        requireView().filterLocationRequest.setOnClickListener {
            presenter.onFilterByLocation()
        }

        requireView().filterType.setOnClickListener {
            presenter.onFilterByType()
        }

    }

}
