/*
 * Builds a Realm query over all ServiceType records sorted by serviceType, optionally leaving out
 * blocked ones. fetchResult runs that same query with findAll, so the query and the results list
 * always filter alike.
 */
package br.com.lorratia.mnt.repositories.service.type.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllServiceTypes(private val exceptBlocked: Boolean = false) : RealmSpecification<ServiceType,RealmResults<ServiceType>>() {

    override fun fetchResult(manager: Realm): RealmResults<ServiceType> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<ServiceType> {

        return realm.where(ServiceType::class.java)
            .let {
                if(exceptBlocked)
                    // This filter is added only when exceptBlocked is true; with the default
                    // false, every record is returned.
                    it.notEqualTo("blocked", true)
                else
                    it
            }
            .sort("serviceType")

    }

}
