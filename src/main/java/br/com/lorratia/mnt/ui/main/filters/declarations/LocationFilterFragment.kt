/*
 * Fits locations into the generic entity filter screen: it names the screen, builds the adapter,
 * and returns either the full or the searched Realm results for display. Both result sets come
 * from AllLocations(true). The search path takes that query before it runs, hands it with the text
 * to LocationRepository, and calls findAll on what comes back.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.equipment.LocationRepository
import br.com.lorratia.mnt.repositories.equipment.specifications.AllLocations
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.main.filters.EntityFilterFragment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

import io.realm.Realm
import io.realm.RealmResults

abstract class LocationFilterFragment : EntityFilterFragment<Location>() {

    override fun makeToolbarTitle() = requireContext().getString(R.string.location)
    override fun makeSearchHint() = requireContext().getString(R.string.location)

    override fun makeAdapterInstance(): ObservableEntityAdapter<Location> {
        return OrderLocationFilterAdapter(::onLocationClick)
    }

    override fun makeDefaultFetch(realm: Realm): RealmResults<Location> {
        return AllLocations(true).fetchResult(realm)
    }

    override fun makeSearchQuery(realm: Realm, query: String): RealmResults<Location> {
        return AllLocations(true).makeQuery(realm)
            .let { LocationRepository.applySearchByCodeAndName(it, query) }
            .findAll()
    }

    /**
     * Implemented by subclasses; it receives the location and the Boolean flag that the adapter
     * passes to its listener.
     */
    abstract fun onLocationClick(location: Location, isMarked: Boolean)

}
