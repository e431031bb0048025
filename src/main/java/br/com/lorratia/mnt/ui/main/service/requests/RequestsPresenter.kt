/*
 * Drives the service-request list screen. It opens a Realm on start and streams the user's search
 * text through a pipeline: load the stored filter, build a Realm query from it, narrow the results
 * by opening date and text, then split them by situation for the view. Most filter callbacks
 * either ask the view to show a filter picker or write the change through RequestFilterRepository
 * using the shared Realm. The realm field is opened in onStart and closed in onDestroy. onStart
 * must therefore run before search or any filter call, because those dereference realm with !!.
 */
package br.com.lorratia.mnt.ui.main.service.requests

import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.business.model.filters.joinEqWithOr
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.filters.request.RequestFilterRepository
import br.com.lorratia.mnt.repositories.request.order.specifications.PendingFeedbackRequests
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.repositories.service.request.specifications.AllRequests
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.libs.startOfTheDay
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import io.sentry.Sentry
import timber.log.Timber
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Mediates between the requests view and two repositories: ServiceRequestsRepository for request
 * data and RequestFilterRepository for the persisted filter.
 */
class RequestsPresenter(private val repository: ServiceRequestsRepository,
                        private val filterRepo: RequestFilterRepository) : RequestsContract.Presenter {


    /**
     * Nullable, so calls made after the view is gone are skipped through safe calls rather than
     * failing.
     */
    override var view: RequestsContract.View? = null
    /**
     * The one Realm instance used by every query and filter write here. It is thread-confined,
     * which is why the search pipeline hops to the main thread before touching it.
     */
    var realm: Realm? = null


    /**
     * Can run again on the same presenter. It reopens Realm only when there is none or it was
     * closed, so a second start does not leak an open instance.
     */
    override fun onStart(view: RequestsContract.View) {
        this.view = view
        if (realm == null || realm!!.isClosed) {
            realm = Realm.getDefaultInstance()
        }


        // Without the CREATE_SS permission the add button is hidden. This check runs on every
        // start, not only the first.
        if (!SessionService.hasPermission(PortalTreePermission.CREATE_SS)) {
            view.hideAddRequestButton()
        }

        // The main filters are shown once per presenter instance; later starts skip this.
        if (alreadyInitialized.not()) {
            alreadyInitialized = true
            view.showMainFilters()
        }
    }


    /**
     * Disposing the composite ends the search subscription before Realm closes, so no pending
     * async query touches a closed Realm.
     */
    override fun onDestroy() {
        disposables.dispose()

        // Guards against onDestroy without a prior onStart (realm null) and against closing twice.
        if (realm != null) {
            if (realm!!.isClosed.not()) {
                realm!!.close()
            }
        }
    }


    /**
     * A CompositeDisposable that has been disposed disposes anything added later at once, so a
     * search started after onDestroy on this instance never delivers.
     */
    private var disposables = CompositeDisposable()
    /**
     * Guards the one-time showMainFilters call in onStart.
     */
    private var alreadyInitialized = false


    /**
     * Each query is trimmed after 500 ms of no typing. switchMap drops the previous query's
     * pipeline when new text arrives. The inner switchMap re-runs the Realm query for each filter
     * emitted by getFilterAsync, and asFlowable emits again whenever the query results change.
     * Each emission becomes a map of situation to items, paired with the query that produced it.
     */
    override fun search(queryObserver: Observable<CharSequence>) {

        /**Setting up the main search observable to stream user's query**/
        val mainObservable = queryObserver
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .map { it.trim() }
                .switchMap { query ->

                    filterRepo
                            .getFilterAsync(realm = realm!!)
                            .switchMap { filter ->
                                (makeQueryFilters(filter, realm!!))
                                        .findAllAsync()
                                        .asFlowable()
                                        .toObservable()
                                        .map { requests ->

                                            toListItemsWithSearch(applyDateFilter(filter, requests), query)
                                        }
                            }
                            /*Dividing the list by situation into a map*/
                            .map { divideBySituations(it) }
                            /*Pairing the grouped requests with the query that produced them*/
                            .map { query to it }


                }

        // Held in the composite so onDestroy can cancel the whole chain.
        disposables.add(

                mainObservable.subscribe(

                        { pair ->
                            val query = pair.first
                            // The map has one entry per ServiceRequestSituation, including ALL, so
                            // the view receives one showRequests call per situation, empty lists
                            // included.
                            val requestsMap = pair.second

                            (requestsMap.entries).forEach { (situation, requests) ->
                                view?.showRequests(
                                        isInSearchMode = query.isNotBlank(),
                                        situation = situation,
                                        requests = requests
                                )
                            }
                        },

                        {
                            // After an error the Rx chain terminates, so the search stops updating
                            // until search is called again.
                            Timber.e(it)
                            Sentry.captureException(it)
                        }

                )
        )
    }


    /**
     * Keeps requests whose dateTime is on or after a cutoff counted back from the start of today,
     * or within the custom bounds. For example, SEVEN_DAYS keeps a request made exactly at the
     * start of the day seven days before today. It does not keep one a second earlier.
     */
    fun applyDateFilter(filter: RequestFilter, requests: List<ServiceRequest>): List<ServiceRequest> {
        val now = Calendar.getInstance()
        // now is moved in place by startOfTheDay, and the branches below move it further with add.
        now.startOfTheDay()


        // valueOf throws IllegalArgumentException if the stored openingDateType matches no
        // RequestOpeningType constant.
        return when (RequestOpeningType.valueOf(filter.openingDateType)) {
            RequestOpeningType.ALL -> requests
            // TODAY uses the unshifted cutoff, so everything since the start of today passes.
            RequestOpeningType.TODAY -> requests.filter { it.dateTime >= now.time }

            RequestOpeningType.SEVEN_DAYS -> {
                now.add(Calendar.DAY_OF_MONTH, -7)
                requests.filter { it.dateTime >= now.time }
            }

            RequestOpeningType.FIFTEEN_DAYS -> {
                now.add(Calendar.DAY_OF_MONTH, -15)
                requests.filter { it.dateTime >= now.time }
            }

            RequestOpeningType.THIRTY_DAYS -> {
                now.add(Calendar.DAY_OF_MONTH, -30)
                requests.filter { it.dateTime >= now.time }
            }

            // Both custom bounds are inclusive and independent. A missing start or end leaves that
            // side open, and with neither set every request passes.
            RequestOpeningType.CUSTOM -> {
                var filtered = requests

                if (filter.openingDateStart != null) {
                    val kickoff = Transformer.fromProtheusDate(filter.openingDateStart!!)

                    filtered = filtered
                            .filter {
                                it.dateTime >= kickoff
                            }
                }

                if (filter.openingDateEnd != null) {
                    val termination = Transformer.fromProtheusDate(filter.openingDateEnd!!)

                    filtered = filtered.filter {
                        it.dateTime <= termination
                    }
                }


                filtered
            }
        }

    }

    /**
     * Builds the Realm query from the filter in a fixed order: sort first, then one restriction
     * per non-empty criterion list. An empty list adds no restriction for that field, and each
     * non-empty list is handed to joinEqWithOr together with the field name.
     */
    fun makeQueryFilters(filter: RequestFilter, realm: Realm): RealmQuery<ServiceRequest> {

        val base = AllRequests()
                .makeQuery(realm)

        var location: String? = null
        var equipment: String? = null

        // valueOf throws IllegalArgumentException for an orderBy value with no matching constant.
        val sorted = when (RequestFilterOrderBy.valueOf(filter.orderBy)) {
            RequestFilterOrderBy.RECENT -> base.sort("dateTime", Sort.DESCENDING)
            RequestFilterOrderBy.OLDEST -> base.sort("dateTime", Sort.ASCENDING)
            // PRIORITY_HIGH sorts priority ascending and PRIORITY_LOW descending.
            RequestFilterOrderBy.PRIORITY_HIGH -> base.sort("priority", Sort.ASCENDING)
            RequestFilterOrderBy.PRIORITY_LOW -> base.sort("priority", Sort.DESCENDING)
        }


        val situationsFiltered =
                if (filter.situations.isEmpty()) sorted
                else filter.situations.joinEqWithOr("situation", sorted)


        val equipmentsFiltered =
                if (filter.equipments.isEmpty()) situationsFiltered
                else filter.equipments.joinEqWithOr("equipment", situationsFiltered)


        val locationsFiltered =
                if (filter.locations.isEmpty()) equipmentsFiltered
                else filter.locations.joinEqWithOr("equipment", equipmentsFiltered)


        val costCentersFiltered =
                if (filter.costCenters.isEmpty()) locationsFiltered
                else filter.costCenters.joinEqWithOr("costCenter", locationsFiltered)


        val servicesFiltered =
                if (filter.serviceTypes.isEmpty()) costCentersFiltered
                else filter.serviceTypes.joinEqWithOr("serviceType", costCentersFiltered)


        // The types criterion does not go through joinEqWithOr. It only checks whether EQUIPMENT
        // and/or LOCATION were selected.
        val typesFiltered =
                if (filter.types.isEmpty()) servicesFiltered
                else {

                    // Each type's string form has the wrapper text removed, leaving the bare value
                    // to compare. location and equipment are locals, so they start null on every
                    // call.
                    filter
                            .types
                            .forEach { type ->
                                // The raw type value is taken from the FilterValue's string form
                                val gross = type.toString()
                                        .replace("FilterValue = proxy[{value:", "")
                                        .replace("}]", "")


                                print(gross)

                                if (gross.equals("EQUIPMENT")) {
                                    equipment = gross
                                }
                                if (gross.equals("LOCATION")) {
                                    location = gross
                                }
                            }



                    // If exactly one of the two types is selected, a location condition is added.
                    // If both or neither are selected, the query is left as built so far.
                    if (location == null || equipment == null) {

                        // Only LOCATION selected: requires location to be non-null and equal to
                        // true.
                        if (location != null) {
                            servicesFiltered
                                    .isNotNull("location")
                                    .and()
                                    .equalTo("location", true)

                        } else if (equipment != null) {
                            // Only EQUIPMENT selected: requires location to be non-null and equal
                            // to false.
                            servicesFiltered
                                    .isNotNull("location")
                                    .and()
                                    .equalTo("location", false)
                        } else servicesFiltered

                    } else {
                        servicesFiltered
                    }


                }


        return typesFiltered
    }

    /**
     * Loads the request's equipment, location and service type, but not its cost center, into a
     * ServiceRequestVO for the list.
     */
    fun requestToItemModel(request: ServiceRequest) =
            repository.findRequestDataByRequest(request) {
                this.fetchEquipment = true
                this.fetchLocation = true
                this.fetchCostCenter = false
                this.fetchServiceType = true
            }



    /**
     * A blank query keeps every mapped item. Otherwise only items that matchesQuery accepts are
     * kept. Every request is mapped through the repository before the text filter runs, so each
     * result costs one lookup.
     */
    fun toListItemsWithSearch(requests: List<ServiceRequest>, query: CharSequence) = requests
            .asSequence()
            .map { requestToItemModel(it) }
            .let { seq ->


                if (query.isNotBlank().not()) {
                    seq

                } else {
                    seq
                            .filter { item -> matchesQuery(item, query) }

                }

            }
            .toList()


    // Case-insensitive match of the query against the request's searchable fields
    private fun matchesQuery(model: ServiceRequestVO, query: CharSequence): Boolean {
        // Destructures the first four components of ServiceRequestVO, in the order request,
        // equipment, location, cost center.
        val (request, equipment, location, costCenter) = model

        // The serviceRequest number is searched when present, otherwise localId.
        val localId = request.serviceRequest ?: request.localId

        val costName = costCenter?.name ?: ""

        // Equipment code and name take priority, with location as the fallback. For example, a
        // request with only a location searches that location's code and name.
        val equipCode = equipment?.code ?: location?.code ?: ""

        val equipName = equipment?.name ?: location?.name ?: ""

        val haystack = listOf(localId, request.equipment, request.description, costName, equipCode, equipName)
        // Matching ignores case, and null fields count as no match. For example, query "pump"
        // matches the description "Water PUMP leak".
        return haystack.any { it?.contains(query, true) ?: false }
    }



    /**
     * associate keeps the order of ServiceRequestSituation.values(), so the view receives
     * situations in enum order. A request is listed under ALL and also under the situation it
     * matches.
     */
    fun divideBySituations(list: List<ServiceRequestVO>): Map<ServiceRequestSituation, List<ServiceRequestVO>> = ServiceRequestSituation
            .values()
            .associate {
                val key = it
                val value = applySituationFilter(key, list)
                key to value
            }


    /**
     * A request whose situation string equals no constant's fieldRepresentation shows up only
     * under ALL.
     */
    private fun applySituationFilter(situation: ServiceRequestSituation, list: List<ServiceRequestVO>) = when (situation) {
        ServiceRequestSituation.ALL -> list
        else -> list.filter { it.request.situation == situation.fieldRepresentation }
    }


    override fun onEquipmentPicked(equipment: EquipmentHolder) {
        view?.openCreateRequestScreen()
    }

    override fun onLocationPicked(location: LocationHolder) {
        view?.openCreateRequestLocationScreen(location)
    }

    /**
     * Only branches with surveyRequest enabled can block creation, and only while pending-feedback
     * requests exist.
     */
    override fun onCreateRequest() {
        if (SessionService.currentBranch().surveyRequest) {

            // Counts the requests matched by PendingFeedbackRequests. Any count above zero tells
            // the view that feedback is required instead of opening the form.
            val requestsNeedFollowUpCallCount = repository.query(PendingFeedbackRequests()).count()

            if (requestsNeedFollowUpCallCount > 0) {
                view?.showFeedbackRequiredForInclusion()
            } else {
                view?.openCreateRequestScreen()
            }
        } else {
            view?.openCreateRequestScreen()
        }
    }


    override fun onOpenRequest(request: ServiceRequestVO) {
        view?.openRequest(request)
    }


    /**
     * Reads the stored filter synchronously on the shared Realm so the view can prefill its
     * controls.
     */
    override fun onReadyForFilters() {
        val filter = filterRepo.getFilter(realm!!)

        view?.showFilterData(filter)
    }

    override fun onFilterOrderByClick() {
        view?.showFilterOrderBy()
    }

    override fun onFilterBySituation() {
        view?.showFilterBySituation()
    }

    override fun onFilterByTime() {
        view?.showFilterByTime()
    }

    override fun onFilterByCostCenter() {
        view?.showFilterByCostCenter()
    }

    override fun onFilterByEquipment() {
        view?.showFilterByEquipment()
    }

    override fun onFilterByLocation() {
        view?.showFilterByLocation()
    }

    override fun onFilterByService() {
        view?.showFilterByService()
    }

    override fun onFilterByType() {
        view?.showFilterByType()
    }

    /**
     * This and the following change and clear handlers write straight to the stored filter through
     * the shared Realm. They throw NullPointerException if onStart has not opened realm.
     */
    override fun onFilterOrderByChange(newOrder: RequestFilterOrderBy) {
        filterRepo.changeOrderBy(realm!!, newOrder)
    }

    override fun onFilterSituationChange(situation: String, checked: Boolean) {
        filterRepo.changeSituation(realm!!, situation, checked)
    }

    override fun onCostCenterFilterChange(costCenter: CostCenter, marked: Boolean) {
        filterRepo.changeCostCenter(realm!!, costCenter, marked)
    }

    override fun onEquipmentFilterChange(equipment: Equipment, marked: Boolean) {
        filterRepo.changeEquipment(realm!!, equipment, marked)
    }

    override fun onLocationFilterChange(location: Location, marked: Boolean) {
        filterRepo.changeLocation(realm!!, location, marked)
    }

    override fun onServiceTypeFilterChange(serviceType: ServiceType, marked: Boolean) {
        filterRepo.changeServiceType(realm!!, serviceType, marked)
    }

    override fun onFilterByTypeChange(type: String, checked: Boolean) {
        filterRepo.changeTypeFilter(realm!!, type, checked)
    }

    override fun onFilterByTimeChange(time: RequestOpeningType, checked: Boolean, startDate: Calendar?, endDate: Calendar?) {
        filterRepo.changeTimeFilter(realm!!, time, checked, startDate, endDate)
    }

    /**
     * After clearing, the view is shown a newly created default filter rather than a re-read of
     * the stored one.
     */
    override fun onFilterClearAll() {
        filterRepo.clearAll(realm!!)

        view?.showFilterData(filterRepo.createDefaultFilter())
    }

    override fun onEquipmentFilterClear() {
        filterRepo.clearEquipmentFilter(realm!!)
    }

    override fun onLocationFilterClear() {
        filterRepo.clearLocationFilter(realm!!)
    }

    override fun onCostCenterFilterClear() {
        filterRepo.clearCostCenterFilter(realm!!)
    }

    override fun onServiceTypeFilterClear() {
        filterRepo.clearServiceTypeFilter(realm!!)
    }
}
