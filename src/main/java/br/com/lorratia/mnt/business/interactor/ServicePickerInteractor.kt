/*
 * Builds the list of services a picker may show for one piece of equipment from the default Realm.
 * The query drops any disallowed types and blocked services and sorts by code. Services of type
 * "P" also need at least one Maintenance row for this equipment. Each remaining service becomes a
 * ServiceListItem handed to onFinishLoad. disallowTypes must be called before load to have any
 * effect.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.business.contract.IServicePickerDomain
import br.com.lorratia.mnt.business.contract.IServicePickerInteractor
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.ServiceListItem
import br.com.lorratia.mnt.sync.model.Maintenance
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.ui.helpers.OrderHelper
import io.realm.Realm
import io.realm.RealmQuery

class ServicePickerInteractor : IServicePickerInteractor {
    /**
     * Empty by default, so load adds no type filter until disallowTypes replaces this list.
     */
    private var disallowedTypes: List<ServiceType> = emptyList()
    /**
     * A constant true, so blocked services are always left out.
     */
    private val exceptBlocked: Boolean = true

    /**
     * Each call adds one more not-equal condition, so chaining it over several types keeps only
     * services matching none of them.
     */
    private fun removeType(query: RealmQuery<Service>, type: ServiceType): RealmQuery<Service> {
        return query.notEqualTo("type", OrderHelper.mapOrderTypeToString(type))
    }

    override fun load(domain: IServicePickerDomain, equipment: String) {
        val r = Realm.getDefaultInstance()

        var query = r.where(Service::class.java)
        for (type in disallowedTypes) {
            query = removeType(query, type)
        }

        if (exceptBlocked) { query = query.notEqualTo("blocked", true) }

        val list = mutableListOf<ServiceListItem>()
        val services = query.sort("code").findAll()

        for (s in services) {
            // "P" services are only listed when the equipment has maintenances for them
            if (s.type == "P") {
                // This count query runs once for every "P" service in the sorted results.
                val maintenanceCount = r.where(Maintenance::class.java)
                        .equalTo("equipment", equipment)
                        .equalTo("service", s.code)
                        .count()
                if (maintenanceCount == 0L) { continue }
            }

            // The stored type string is mapped back to a ServiceType, and code and name are copied
            // as plain strings.
            list.add(ServiceListItem(OrderHelper.mapOrderTypeToService(s.type), s.code, s.name))
        }

        r.close()
        domain.onFinishLoad(list)
    }

    fun disallowTypes(disallowedTypes: List<ServiceType>) {
        this.disallowedTypes = disallowedTypes
    }

}
