/*
 * Binds services to the generic entity filter screen by supplying strings, an adapter and Realm
 * results. The default list is AllServices(true) fetched as is. A search starts from the query of
 * that same specification, lets ServiceRepository add the text conditions, and then runs it with
 * findAll.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.entity.ServiceRepository
import br.com.lorratia.mnt.repositories.service.entity.specifications.AllServices
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.ui.main.filters.EntityFilterFragment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

import io.realm.Realm
import io.realm.RealmResults

abstract class ServiceFilterFragment : EntityFilterFragment<Service>() {

    override fun makeToolbarTitle() = requireContext().getString(R.string.service)
    override fun makeSearchHint() = requireContext().getString(R.string.search_service)

    override fun makeAdapterInstance(): ObservableEntityAdapter<Service> {
        return OrderServiceFilterAdapter(::onServiceClick)
    }

    override fun makeDefaultFetch(realm: Realm): RealmResults<Service> {
        return AllServices(true).fetchResult(realm)
    }

    override fun makeSearchQuery(realm: Realm, query: String): RealmResults<Service> {
        return AllServices(true).makeQuery(realm)
            .let { ServiceRepository.applySearchByCodeAndName(it, query) }
            .findAll()
    }

    /**
     * Abstract so that each concrete screen decides what happens when the adapter calls back with
     * a service and its Boolean flag.
     */
    abstract fun onServiceClick(service: Service, isMarked: Boolean)
}
