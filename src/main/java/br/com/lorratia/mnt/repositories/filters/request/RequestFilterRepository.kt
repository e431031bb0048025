/*
 * Keeps the user's request filter as a single RequestFilter record in Realm, and hands back a new
 * default filter whenever none is stored. Callers can read it once through getFilter, or as an
 * Observable that emits again whenever the stored RequestFilter results change. changeOrderBy and
 * changeTimeFilter each run an async Realm transaction: they load the current filter, set one
 * field and write it back with copyToRealmOrUpdate. The list criteria are passed to the base
 * class's changeFilter and clearFilter.
 */
package br.com.lorratia.mnt.repositories.filters.request

import br.com.lorratia.mnt.business.model.filters.RequestFilter
import br.com.lorratia.mnt.business.model.filters.RequestFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.RequestOpeningType
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.filters.BaseFilterRepository
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.ServiceType

import io.reactivex.Observable
import io.realm.Realm

import java.util.Calendar

import timber.log.Timber

class RequestFilterRepository : BaseFilterRepository<RequestFilter>() {
    override fun createDefaultFilter() = RequestFilter()

    /**
     * Only the first stored RequestFilter is used. When none exists, a new default object is
     * returned that Realm does not manage, and it is stored only once a caller writes it with
     * copyToRealmOrUpdate.
     */
    override fun getFilter(realm: Realm): RequestFilter {
        val filter = realm.where(RequestFilter::class.java)
                .findFirst()

        if (filter != null) {
            return filter
        }

        return createDefaultFilter()
    }

    /**
     * Observing findAll rather than findFirst means an empty table still emits a value, which the
     * map turns into a default filter.
     */
    override fun getFilterAsync(realm: Realm): Observable<RequestFilter> = realm.where(RequestFilter::class.java)
                                                     .findAll()
                                                     .asFlowable()
                                                     .toObservable()
                                                     .map {
                                                         if (it.isEmpty()) {
                                                             createDefaultFilter()
                                                         } else {
                                                             it.first()!!
                                                         }
                                                     }

    fun changeOrderBy(realm: Realm, newOrder: RequestFilterOrderBy) {
        realm.executeTransactionAsync(Realm.Transaction {
            // The filter is read through the transaction's own Realm instance, because the async
            // transaction runs on a background thread and cannot use the caller's instance.
            val filter = getFilter(it)
            filter.orderBy = newOrder.name
            // copyToRealmOrUpdate inserts the filter on the first change and updates the stored
            // record after that.
            it.copyToRealmOrUpdate(filter)
        }, Realm.Transaction.OnError { errorHandler(it) })
    }

    fun changeSituation(realm: Realm, situation: String, checked: Boolean) {
        // Each change helper passes changeFilter a lambda that picks which list of the filter to
        // work on, the value that identifies the item, and the checked flag.
        changeFilter(realm, { it.situations }, situation, checked)
    }

    fun changeEquipment(realm: Realm, equipment: Equipment, checked: Boolean) {
        changeFilter(realm, { it.equipments }, equipment.code, checked)
    }

    fun changeLocation(realm: Realm, location: Location, checked: Boolean) {
        changeFilter(realm, { it.locations }, location.code, checked)
    }

    fun changeCostCenter(realm: Realm, costCenter: CostCenter, checked: Boolean) {
        changeFilter(realm, { it.costCenters }, costCenter.code, checked)
    }

    fun changeTypeFilter(realm: Realm, type: String, checked: Boolean) {
        changeFilter(realm, { it.types }, type, checked)
    }

    fun changeServiceType(realm: Realm, serviceType: ServiceType, checked: Boolean) {
        changeFilter(realm, { it.serviceTypes }, serviceType.serviceType, checked)
    }

    fun changeTimeFilter(realm: Realm, time: RequestOpeningType, checked: Boolean, startDate: Calendar?, endDate: Calendar?) {
        realm.executeTransactionAsync(Realm.Transaction {
            val filter = getFilter(it)

            // Unchecking any time option stores "ALL"; for example, unchecking LAST_WEEK does not
            // keep LAST_WEEK.
            filter.openingDateType = if (checked) time.name else "ALL"
            // A date is written only for CUSTOM, and only when that bound is non-null, so a null
            // bound keeps the date already stored.
            if (time == RequestOpeningType.CUSTOM) {
                startDate?.let { filter.openingDateStart = Transformer.toProtheusDate(it.time) }
                endDate?.let { filter.openingDateEnd = Transformer.toProtheusDate(it.time) }
            }

            it.copyToRealmOrUpdate(filter)
        }, Realm.Transaction.OnError { Timber.e(it) })
    }

    /**
     * Each clear helper passes clearFilter a lambda that picks which list of the filter it acts
     * on.
     */
    fun clearEquipmentFilter(realm: Realm) {
        clearFilter(realm, { it.equipments })
    }

    fun clearLocationFilter(realm: Realm) {
        clearFilter(realm, { it.locations })
    }

    fun clearCostCenterFilter(realm: Realm) {
        clearFilter(realm, { it.costCenters })
    }

    fun clearServiceTypeFilter(realm: Realm) {
        clearFilter(realm, { it.serviceTypes })
    }
}
