/*
 * Keeps one stored OrderFilter in Realm and edits it field by field. Reads return the first stored
 * filter, or a fresh default when none exists, and the async read emits again whenever the stored
 * OrderFilter results change. Each change method runs an async Realm transaction that loads the
 * filter, sets one field and writes it back with copyToRealmOrUpdate, sending failures to
 * errorHandler. List fields go through the base class's changeFilter and clearFilter, with a
 * lambda choosing which list.
 */
package br.com.lorratia.mnt.repositories.filters.order

import br.com.lorratia.mnt.business.model.filters.OrderFilter
import br.com.lorratia.mnt.business.model.filters.OrderFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.repositories.filters.BaseFilterRepository
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.Service
import io.reactivex.Observable
import io.realm.Realm
import java.util.Calendar

class OrderFilterRepository : BaseFilterRepository<OrderFilter>() {

    override fun createDefaultFilter(): OrderFilter = OrderFilter()

    /**
     * The default is a new, unsaved object, so nothing is stored until a change method writes it
     * back.
     */
    override fun getFilter(realm: Realm): OrderFilter =
        realm.where(OrderFilter::class.java).findFirst() ?: createDefaultFilter()

    override fun getFilterAsync(realm: Realm): Observable<OrderFilter> {
        // An empty result becomes a default filter, so subscribers get a filter even before one is
        // saved.
        return realm.where(OrderFilter::class.java).findAll().asFlowable().toObservable()
            .map { if (it.isEmpty()) createDefaultFilter() else it.first()!! }
    }

    fun changeOrderBy(realm: Realm, newOrder: OrderFilterOrderBy) {
        realm.executeTransactionAsync({ realm ->
            val filter = getFilter(realm)
            filter.orderBy = newOrder.name
            // Writing back is needed because getFilter may have returned an unmanaged default;
            // without it the first change would be lost.
            realm.copyToRealmOrUpdate(filter)
        }, ::errorHandler)
    }

    fun changeTypeOfServicesFilter(realm: Realm, type: String, checked: Boolean) {
        // The lambda picks which list of the filter changes; type is the value toggled by checked.
        changeFilter(realm, { it.typesOfService }, type, checked)
    }

    fun changeTypeFilter(realm: Realm, type: String, checked: Boolean) {
        changeFilter(realm, { it.types }, type, checked)
    }

    fun changeEquipmentFilter(realm: Realm, equipment: Equipment, checked: Boolean) {
        changeFilter(realm, { it.equipments }, equipment.code, checked)
    }

    fun changeLocationFilter(realm: Realm, location: Location, checked: Boolean) {
        changeFilter(realm, { it.locations }, location.code, checked)
    }

    fun changeCostCenterFilter(realm: Realm, costCenter: CostCenter, checked: Boolean) {
        changeFilter(realm, { it.costCenters }, costCenter.code, checked)
    }

    fun changeServiceFilter(realm: Realm, service: Service, checked: Boolean) {
        changeFilter(realm, { it.services }, service.code, checked)
    }

    fun changeTimeFilter(
        realm: Realm,
        time: OrderOpeningDateType,
        checked: Boolean,
        startDate: Calendar?,
        endDate: Calendar?
    ) {
        realm.executeTransactionAsync({ safeRealm ->
            val filter = getFilter(safeRealm)
            // Unchecking any option resets the field to "ALL"; for example, unchecking LAST_WEEK
            // or CUSTOM both give "ALL".
            filter.openingDateType = if (checked) time.name else "ALL"

            // Dates are written only for CUSTOM, and a null date keeps the value already stored.
            if (time == OrderOpeningDateType.CUSTOM) {
                startDate?.let {
                    filter.openingDateStart = Transformer.toProtheusDate(it.time)
                }
                endDate?.let {
                    filter.openingDateEnd = Transformer.toProtheusDate(it.time)
                }
            }

            safeRealm.copyToRealmOrUpdate(filter)
        }, ::errorHandler)
    }

    fun changeDelayedFilter(realm: Realm, checked: Boolean) {
        realm.executeTransactionAsync({ realm ->
            val filter = getFilter(realm)
            // Setting this to true asks to exclude delayed orders.
            filter.excludeDelayed = checked
            realm.copyToRealmOrUpdate(filter)
        }, ::errorHandler)
    }

    fun clearEquipmentFilter(realm: Realm) {
        // Only the equipments list is cleared here; the other lists stay as they are.
        clearFilter(realm, { it.equipments })
    }

    fun clearLocationFilter(realm: Realm) {
        clearFilter(realm, { it.locations })
    }

    fun clearCostCenterFilter(realm: Realm) {
        clearFilter(realm, { it.costCenters })
    }

    fun clearServiceFilter(realm: Realm) {
        clearFilter(realm, { it.services })
    }

}
