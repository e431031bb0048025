/*
 * Drives the service-orders screen: it reads the saved order filter from Realm, runs a sorted and
 * filtered Realm query, applies date rules and a free-text search in memory, and hands the view
 * one list per time range. onStart must run first, because it opens the Realm that every later
 * call dereferences with realm!!. search builds one long-lived Rx pipeline in which a new query or
 * a changed filter replaces the previous result stream. The filter-change handlers only write to
 * OrderFilterRepository, and the view is refreshed through the filter subscriptions. onDestroy
 * disposes all subscriptions and then closes the Realm.
 */
package br.com.lorratia.mnt.ui.main.service.orders

import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.model.filters.OrderFilter
import br.com.lorratia.mnt.business.model.filters.OrderFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.business.model.filters.joinEqWithOr
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.filters.order.OrderFilterRepository
import br.com.lorratia.mnt.repositories.service.order.ServiceOrdersRepository
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.repositories.service.order.specifications.AllOrders
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.libs.isSameDayAs
import br.com.lorratia.mnt.services.extensions.libs.isSameMonthAs
import br.com.lorratia.mnt.services.extensions.libs.isSameWeekAs
import br.com.lorratia.mnt.services.extensions.libs.startOfTheDay
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.ServiceOrder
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
 * Holds the view, the Realm instance and the Rx subscriptions across the screen's lifecycle, and
 * works as the view's presenter through OrdersContract.Presenter.
 */
class OrdersPresenter(
    private val ordersRepository: ServiceOrdersRepository,
    private val filterRepo: OrderFilterRepository
) :
    OrdersContract.Presenter {

    /**
     * Collects the subscriptions made in observeFiltersForCounter and search, so that onDestroy
     * can cancel them together.
     */
    private val disposables = CompositeDisposable()
    private var _view: OrdersContract.View? = null
    /**
     * Makes showMainFilters run only on the first onStart of this presenter instance, not again
     * when the screen restarts.
     */
    private var alreadyInitialized = false

    override var view: OrdersContract.View?
        get() = _view
        set(value) {
            _view = value
        }

    /**
     * Opened in onStart and closed in onDestroy; it is null before the first onStart, so any
     * realm!! call made earlier throws.
     */
    var realm: Realm? = null

    override fun onStart(view: OrdersContract.View) {
        this.view = view

        // The Realm is reused unless it is missing or was closed by an earlier onDestroy.
        val currentRealm = realm
        if (currentRealm == null || currentRealm.isClosed) {
            realm = Realm.getDefaultInstance()
        }

        val hasCreateOrderCorrPermission =
            SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_CORR)
        val hasCreateOrderPrevPermission =
            SessionService.hasPermission(PortalTreePermission.CREATE_ORDER_PREV)

        // The add button stays visible if the user holds at least one of the two create
        // permissions, corrective or preventive.
        if (!hasCreateOrderCorrPermission && !hasCreateOrderPrevPermission) {
            view.hideAddOrderButton()
        }

        if (!alreadyInitialized) {
            alreadyInitialized = true
            view.showMainFilters()
        }

        // Runs on every onStart, so each restart adds another counter subscription to disposables.
        observeFiltersForCounter()
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the Realm is closed, so no Realm-backed stream keeps
        // running against a closed instance.
        disposables.dispose()

        val currentRealm = realm
        if (currentRealm != null && !currentRealm.isClosed) {
            currentRealm.close()
        }
    }

    override fun onCreateOrder() {
        view?.showCreateOrderScreen()
    }

    /**
     * The repository write comes first, then the view is told the new state for that order code.
     */
    override fun favoriteOrder(order: ServiceOrder, isFavorite: Boolean) {
        ordersRepository.favoriteOrder(order, isFavorite)
        view?.showOrderFavorite(order.code, isFavorite)
    }

    /**
     * Sends each filter that getFilterAsync emits to the view's counter; errors are logged and
     * reported to Sentry rather than rethrown.
     */
    private fun observeFiltersForCounter() {
        val disposable = filterRepo.getFilterAsync(realm!!).subscribe({ filter ->
            view?.showFilterCounter(filter)
        }, { e ->
            Timber.e(e)
            Sentry.captureException(e)
        })
        disposables.add(disposable)
    }

    /**
     * An order is delayed only if its expected final date falls strictly before midnight today;
     * for example, a final date of today is not delayed, while yesterday is.
     */
    private fun isDelayed(expectedFinalDate: String): Boolean {
        val date = Transformer.fromProtheusDate(expectedFinalDate)

        val today = Calendar.getInstance()
        today.startOfTheDay()

        return date.before(today.time)
    }

    private fun isSameMonth(expectedInitialDate: String): Boolean {
        val dateToday = Calendar.getInstance()
        val dateOrder = Transformer.fromProtheusDateToCalendar(expectedInitialDate)

        return dateToday.isSameMonthAs(dateOrder)
    }

    private fun isSameWeek(expectedInitialDate: String): Boolean {
        val dateToday = Calendar.getInstance()
        val dateOrder = Transformer.fromProtheusDateToCalendar(expectedInitialDate)

        return dateToday.isSameWeekAs(dateOrder)
    }

    private fun isSameDay(expectedInitialDate: String): Boolean {
        val dateToday = Calendar.getInstance()
        val dateOrder = Transformer.fromProtheusDateToCalendar(expectedInitialDate)

        return dateToday.isSameDayAs(dateOrder)
    }

    /**
     * Called by search after the Realm query. It applies the opening-date rule that the query
     * itself does not handle.
     */
    fun applyDateFilter(filter: OrderFilter, orders: List<ServiceOrder>): List<ServiceOrder> {

        // valueOf throws IllegalArgumentException if the stored name matches no
        // OrderOpeningDateType constant.
        val openingDateType = OrderOpeningDateType.valueOf(filter.openingDateType)

        return when (openingDateType) {

            OrderOpeningDateType.ALL -> {
                if (filter.excludeDelayed) {
                    orders.filter { !isDelayed(it.expectedFinalDate) }
                } else {
                    orders
                }
            }

            // The TODAY, WEEK and MONTH cases keep orders whose initial date falls in the period,
            // and also add delayed orders from outside it unless excludeDelayed is set. For
            // example, with excludeDelayed on, an order opened today but due yesterday is still
            // kept, because the same-day test alone lets it through.
            OrderOpeningDateType.TODAY -> {
                orders.filter {
                    (!filter.excludeDelayed && isDelayed(it.expectedFinalDate))
                            || isSameDay(it.expectedInitialDate)
                }
            }

            OrderOpeningDateType.WEEK -> {
                orders.filter {
                    (!filter.excludeDelayed && isDelayed(it.expectedFinalDate))
                            || isSameWeek(it.expectedInitialDate)
                }
            }

            OrderOpeningDateType.MONTH -> {
                orders.filter {
                    (!filter.excludeDelayed && isDelayed(it.expectedFinalDate))
                            || isSameMonth(it.expectedInitialDate)
                }
            }

            // Custom range: the conditions are chained lazily on a sequence, and each bound
            // applies only when it is set.
            OrderOpeningDateType.CUSTOM -> {

                var result = orders.asSequence()

                if (filter.excludeDelayed) {
                    result = result.filter { !isDelayed(it.expectedFinalDate) }
                }

                // Bounds are compared as text against expectedInitialDate and include both ends,
                // so an order whose date equals the start or end value is kept.
                filter.openingDateStart?.let { start ->
                    result = result.filter { order ->
                        order.expectedInitialDate.compareTo(start) >= 0
                    }
                }

                filter.openingDateEnd?.let { end ->
                    result = result.filter { order ->
                        order.expectedInitialDate.compareTo(end) <= 0
                    }
                }

                result.toList()
            }
        }
    }

    /**
     * The (order) destructuring takes the first component of ServiceOrderVO. Delayed orders pass
     * every range except ALL, whatever their initial date.
     */
    private fun applyTimeRangeFilter(
        range: TimeRange,
        list: List<ServiceOrderVO>
    ): List<ServiceOrderVO> {
        return when (range) {
            TimeRange.ALL -> list
            TimeRange.MONTH -> list.filter { (order) ->
                isDelayed(order.expectedFinalDate)
                        || isSameMonth(order.expectedInitialDate)
            }
            TimeRange.WEEK -> list.filter { (order) ->
                isDelayed(order.expectedFinalDate)
                        || isSameWeek(order.expectedInitialDate)
            }
            TimeRange.DAY -> list.filter { (order) ->
                isDelayed(order.expectedFinalDate)
                        || isSameDay(order.expectedInitialDate)
            }
        }
    }

    /**
     * Produces the four lists that search sends to the view, one for each TimeRange key.
     */
    fun divideByTimeRange(all: List<ServiceOrderVO>): Map<TimeRange, List<ServiceOrderVO>> {
        val fromMonth = applyTimeRangeFilter(TimeRange.MONTH, all)
        // Each narrower range filters the previous result, not the full list. A delayed order
        // passes every step, so it appears in all four lists.
        val fromWeek = applyTimeRangeFilter(TimeRange.WEEK, fromMonth)
        val fromDay = applyTimeRangeFilter(TimeRange.DAY, fromWeek)

        return mapOf(
            TimeRange.ALL to all,
            TimeRange.MONTH to fromMonth,
            TimeRange.WEEK to fromWeek,
            TimeRange.DAY to fromDay
        )
    }

    /**
     * Builds the display model through the repository for every order, before any search matching.
     */
    private fun orderToItemModel(order: ServiceOrder) = ordersRepository.findOrderData(order)

    /**
     * A blank sequence skips matching and returns every mapped order. Otherwise only models that
     * matchesQuery accepts are kept.
     */
    fun toListItemsWithSearch(
        requests: List<ServiceOrder>,
        sequence: CharSequence
    ): List<ServiceOrderVO> {
        return requests
            .map { orderToItemModel(it) }
            .let { if (sequence.isNotBlank()) it.filter { model -> model.matchesQuery(sequence) } else it }
    }

    private fun ServiceOrderVO.matchesQuery(query: CharSequence): Boolean {

        val equipmentCode: String?
        val equipmentName: String?

        val order = order

        // A location flag of null or false is treated as an equipment order, so the code and name
        // are taken from equipment.
        if (order.location == true) {
            equipmentCode = location?.code
            equipmentName = location?.name
        } else {
            equipmentCode = equipment?.code
            equipmentName = equipment?.name
        }

        //test empty
        if (query.isBlank()) return true

        // Null entries are allowed here; the check below treats them as no match.
        val searchItems: MutableList<String?> = mutableListOf(
            order.code,
            order.plan,
            order.service,
            order.sequence,
            order.observation,
            equipmentCode,
            equipmentName
        )

        // Matching is a case-insensitive substring test against each field. One hit is enough; for
        // example, the query "pump" matches an equipment name of "Water Pump".
        return searchItems.any { it?.contains(query, true) ?: false }
    }

    /**
     * The outer switchMap drops the previous query's stream when a new trimmed query arrives after
     * 500 ms without typing. The inner switchMap re-runs the Realm query whenever the filter
     * emits. Results are copied out of Realm before being mapped to display models. The view then
     * receives every entry of the time-range map.
     */
    override fun search(queryObserver: Observable<CharSequence>) {
        val disposable = queryObserver
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .map { holder -> holder.trim() }
            .switchMap { query ->
                filterRepo.getFilterAsync(realm!!).switchMap { filter ->

                    makeQueryFilters(filter, realm!!).findAllAsync()
                        .asFlowable().toObservable()
                        .map { applyDateFilter(filter, it) }
                        .map { realm!!.copyFromRealm(it) }
                        .map { toListItemsWithSearch(it, query) }

                }.map { divideByTimeRange(it) }
            }.subscribe({ it ->
                for ((key, value) in it) {
                    // Called once for each of the four TimeRange keys on every emission, so the
                    // view gets every list, even an empty one.
                    view?.showOrders(key, value)
                }
            }, { e ->
                Timber.e(e)
                Sentry.captureException(e)
            })

        disposables.add(disposable)
    }

    /**
     * Builds the Realm query for the current filter: sorting first, then one joinEqWithOr step for
     * each non-empty selection list. Empty lists add no condition.
     */
    fun makeQueryFilters(filter: OrderFilter, realm: Realm): RealmQuery<ServiceOrder> {

        return AllOrders().makeQuery(realm).let { query ->

            val orderBy = OrderFilterOrderBy.valueOf(filter.orderBy)

            val sortDir = when (orderBy) {
                OrderFilterOrderBy.OLDEST -> Sort.ASCENDING
                OrderFilterOrderBy.RECENT -> Sort.DESCENDING
            }

            // mapOf keeps insertion order, so the field and direction arrays line up and bookmark
            // sorts first. Bookmarked orders lead the list, and within each group
            // expectedFinalDate runs ascending for OLDEST and descending for RECENT.
            val sorts = mapOf(
                ServiceOrder::bookmark.name to Sort.DESCENDING,
                ServiceOrder::expectedFinalDate.name to sortDir
            )
            val fields = sorts.keys.toTypedArray()
            val sortsArr = sorts.values.toTypedArray()

            // Each step below replaces result with the query that joinEqWithOr returns, so the
            // conditions build on each other.
            var result = query.sort(fields, sortsArr)

            if (filter.typesOfService.isNotEmpty()) {
                result = filter.typesOfService.joinEqWithOr(
                    ServiceOrder::type.name,
                    result
                )
            }

            if (filter.equipments.isNotEmpty()) {
                result = filter.equipments.joinEqWithOr(
                    ServiceOrder::equipment.name,
                    result
                )
            }
            if (filter.locations.isNotEmpty()) {
                result = filter.locations.joinEqWithOr(
                    ServiceOrder::equipment.name,
                    result
                )
            }

            if (filter.costCenters.isNotEmpty()) {
                result = filter.costCenters.joinEqWithOr(
                    ServiceOrder::costCenter.name,
                    result
                )
            }

            if (filter.services.isNotEmpty()) {
                result = filter.services.joinEqWithOr(
                    ServiceOrder::service.name,
                    result
                )
            }

            if (filter.types.isNotEmpty()) {
                var location: String? = null
                var equipment: String? = null
                for (type in filter.types) {
                    val value = type.toString().replace("FilterValue = proxy[{value:", "").replace("}]", "")
                    System.out.print(value)
                    if(value == "EQUIPMENT") equipment = value
                    if(value == "LOCATION") location  = value
                }
                // The location flag is constrained only when exactly one of EQUIPMENT or LOCATION
                // is selected: LOCATION alone requires true, and EQUIPMENT alone requires false.
                // If both or neither are selected, no condition is added.
                if(location == null || equipment == null) {
                    if (location != null) result = result.isNotNull(ServiceOrder::location.name)
                        .and()
                        .equalTo(ServiceOrder::location.name, true)
                    else if (equipment != null) result = result.isNotNull(ServiceOrder::location.name)
                        .and()
                        .equalTo(ServiceOrder::location.name, false)
                }
            }

            result
        }
    }

    override fun onReadyForFilters() {
        // Reads the filter synchronously, unlike the async streams used for the counter and
        // search.
        val filter = filterRepo.getFilter(realm!!)
        view?.showFilterData(filter)
    }

    override fun onFilterOrderByClick() {
        view?.showFilterOrderBy()
    }

    override fun onFilterByTypeOfServices() {
        view?.showFilterByTypeOfServices()
    }

    override fun onFilterByType() {
        view?.showFilterByType()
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

    override fun onFilterByTime() {
        view?.showFilterByTime()
    }

    /**
     * This handler and the change handlers below only write to the repository through realm!!.
     * None of them refreshes the view directly.
     */
    override fun onFilterOrderByChange(newOrder: OrderFilterOrderBy) {
        filterRepo.changeOrderBy(realm!!, newOrder)
    }

    override fun onFilterByTypeOfServicesChange(type: String, checked: Boolean) {
        filterRepo.changeTypeOfServicesFilter(realm!!, type, checked)
    }

    override fun onFilterByTypeChange(type: String, checked: Boolean) {
        filterRepo.changeTypeFilter(realm!!, type, checked)
    }

    override fun onEquipmentFilterChange(equipment: Equipment, marked: Boolean) {
        filterRepo.changeEquipmentFilter(realm!!, equipment, marked)
    }

    override fun onLocationFilterChange(location: Location, marked: Boolean) {
        filterRepo.changeLocationFilter(realm!!, location, marked)
    }

    override fun onCostCenterFilterChange(costCenter: CostCenter, marked: Boolean) {
        filterRepo.changeCostCenterFilter(realm!!, costCenter, marked)
    }

    override fun onServiceFilterChange(service: br.com.lorratia.mnt.sync.model.Service, marked: Boolean) {
        filterRepo.changeServiceFilter(realm!!, service, marked)
    }

    override fun onFilterDelayedChange(checked: Boolean) {
        filterRepo.changeDelayedFilter(realm!!, checked)
    }

    override fun onFilterByTimeChange(
        time: OrderOpeningDateType,
        checked: Boolean,
        startDate: Calendar?,
        endDate: Calendar?
    ) {
        filterRepo.changeTimeFilter(realm!!, time, checked, startDate, endDate)
    }

    /**
     * After clearing, the view is shown a newly built default filter rather than one read back
     * from Realm.
     */
    override fun onFilterClearAll() {
        filterRepo.clearAll(realm!!)
        view?.showFilterData(filterRepo.createDefaultFilter())
    }

    /**
     * The clear handlers each reset one selection list in the repository and, like the change
     * handlers, leave the view to the filter subscriptions.
     */
    override fun onEquipmentFilterClear() {
        filterRepo.clearEquipmentFilter(realm!!)
    }

    override fun onLocationFilterClear() {
        filterRepo.clearLocationFilter(realm!!)
    }

    override fun onCostCenterFilterClear() {
        filterRepo.clearCostCenterFilter(realm!!)
    }

    override fun onServiceFilterClear() {
        filterRepo.clearServiceFilter(realm!!)
    }

}
