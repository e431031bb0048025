package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Location
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllLocations(private val exceptBlocked: Boolean = false, private val onlyWithCounters: Boolean = false) :
    RealmSpecification<Location, RealmResults<Location>>() {

    override fun fetchResult(manager: Realm): RealmResults<Location> = makeQuery(manager).findAll()

    /**
     * This sorts by the literal "code" field name, so renaming Location.code won't be caught by
     * the compiler. A location has no counters, and only the counters form asks for them, without
     * offering locations, so onlyWithCounters does not change this query.
     */
    override fun makeQuery(realm: Realm): RealmQuery<Location> = realm.where(Location::class.java)
        .apply { if (exceptBlocked) notEqualTo(Location::blocked.name, true) }
        .sort("code")
}
