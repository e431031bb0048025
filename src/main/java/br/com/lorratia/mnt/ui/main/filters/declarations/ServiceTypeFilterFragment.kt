/*
 * Adapts the generic entity filter screen to service types with title and hint strings, a
 * ServiceTypeFilterAdapter, and Realm results. The hint reuses the service search string. Both
 * listings start from AllServiceTypes(true); a search extends that query through
 * ServiceTypeRepository and then runs findAll.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.type.ServiceTypeRepository
import br.com.lorratia.mnt.repositories.service.type.specifications.AllServiceTypes
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.main.filters.EntityFilterFragment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

import io.realm.Realm
import io.realm.RealmResults

abstract class ServiceTypeFilterFragment : EntityFilterFragment<ServiceType>() {

    override fun makeToolbarTitle() = requireContext().getString(R.string.service_type)
    override fun makeSearchHint() = requireContext().getString(R.string.search_service)

    override fun makeAdapterInstance(): ObservableEntityAdapter<ServiceType> {
        return ServiceTypeFilterAdapter(::onServiceTypeClick)
    }

    override fun makeDefaultFetch(realm: Realm): RealmResults<ServiceType> {
        return AllServiceTypes(true).fetchResult(realm)
    }

    override fun makeSearchQuery(realm: Realm, query: String): RealmResults<ServiceType> {
        return AllServiceTypes(true).makeQuery(realm)
            .let { ServiceTypeRepository.applySearchByCodeAndName(it, query) }
            .findAll()
    }

    /**
     * Left to subclasses. The adapter built in makeAdapterInstance calls it through the bound
     * reference, passing the service type and a Boolean flag.
     */
    abstract fun onServiceTypeClick(serviceType: ServiceType, isMarked: Boolean)
}
