/*
 * Lists Service records sorted by code and can leave out blocked ones: makeQuery builds the
 * filtered, sorted query and fetchResult returns every match.
 */
package br.com.lorratia.mnt.repositories.service.entity.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Service

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllServices(private val exceptBlocked : Boolean = false) : RealmSpecification<Service, RealmResults<Service>>() {

    override fun fetchResult(manager: Realm): RealmResults<Service> {
        return makeQuery(manager)
            .findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Service> {
        val query = realm.where(Service::class.java)
        // The sort on code applies in both branches, and when exceptBlocked is false blocked
        // services are included.
        return (if(exceptBlocked) query.notEqualTo("blocked", true) else query)
            .sort("code")
    }
}
