/*
 * Declares the contract between the service-request list screen's presenter and its view. The view
 * reports user actions to the presenter: searching, opening or creating a request, sorting, and
 * each filter toggle. The presenter drives the view back through its show and open methods. Most
 * filter kinds follow one pattern: an onFilterBy call on the presenter matches a showFilterBy call
 * on the view, and each item change carries a checked or marked flag.
 */
package br.com.lorratia.mnt.ui.main.service.requests

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import io.reactivex.Observable
import java.util.Calendar

interface RequestsContract {

    interface Presenter : BasePresenter<View> {
        fun onStart(view: View)
        fun onReadyForFilters()

        /**
         * Takes the whole stream of query text rather than single strings, so the presenter
         * decides how to subscribe to it and which values to act on.
         */
        fun search(queryObserver: Observable<CharSequence>)

        fun onOpenRequest(request: ServiceRequestVO)
        fun onCreateRequest()

        fun onFilterOrderByClick()
        fun onFilterOrderByChange(newOrder: RequestFilterOrderBy)

        fun onFilterClearAll()
        fun onFilterBySituation()
        fun onFilterByType()
        fun onFilterByEquipment()
        fun onFilterByCostCenter()
        fun onFilterByLocation()
        fun onFilterByService()
        fun onFilterByTime()

        /**
         * Situation and type filters are toggled by string key, one call per checkbox change,
         * unlike the list filters below, which pass model objects.
         */
        fun onFilterSituationChange(situation: String, checked: Boolean)
        fun onFilterByTypeChange(type: String, checked: Boolean)
        /**
         * The date bounds default to null, so callers choosing an opening type without a custom
         * range can leave them out.
         */
        fun onFilterByTimeChange(time: RequestOpeningType, checked: Boolean, startDate: Calendar? = null, endDate: Calendar? = null)

        /**
         * Each of the four list filters pairs a clear call with a per-item change call carrying a
         * marked flag.
         */
        fun onEquipmentFilterClear()
        fun onEquipmentFilterChange(equipment: Equipment, marked: Boolean)
        fun onCostCenterFilterClear()
        fun onCostCenterFilterChange(costCenter: CostCenter, marked: Boolean)
        fun onServiceTypeFilterClear()
        fun onServiceTypeFilterChange(serviceType: ServiceType, marked: Boolean)
        fun onLocationFilterClear()
        fun onLocationFilterChange(location: Location, marked: Boolean)


        fun onEquipmentPicked(equipment: EquipmentHolder)
        fun onLocationPicked(location: LocationHolder)
        fun onDestroy()
    }

    interface View : BaseView<Presenter> {

        /**
         * The list arrives with its situation and a search-mode flag, so one view method serves
         * every tab as well as search results.
         */
        fun showRequests(isInSearchMode: Boolean, situation: ServiceRequestSituation, requests: List<ServiceRequestVO>)
        fun showFilterData(filter: RequestFilter)
        fun showMainFilters()
        fun openRequest(listItemModel: ServiceRequestVO)
        fun openCreateRequestScreen()
        fun showFeedbackRequiredForInclusion()

        fun showFilterByEquipment()
        fun showFilterByCostCenter()
        fun showFilterByLocation()
        fun showFilterByService()
        fun showFilterByTime()

        fun showPickEquipment()
        fun openCreateRequestLocationScreen(location: LocationHolder)

        fun showFilterBySituation()
        fun showFilterByType()
        fun showFilterOrderBy()
        fun hideAddRequestButton()
    }

}
