/*
 * Finds the one ServiceType whose serviceType field equals the given id. fetchResult takes the
 * first match of makeQuery and returns null when no record matches.
 */
package br.com.lorratia.mnt.repositories.service.type.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import io.realm.Realm
import io.realm.RealmQuery

class ServiceTypeById(private val id : String) : RealmSpecification<ServiceType,ServiceType?>() {

    override fun fetchResult(manager: Realm): ServiceType? {
        return makeQuery(manager).findFirst()
    }

    override fun makeQuery(realm: Realm): RealmQuery<ServiceType> {

        return realm.where(ServiceType::class.java)
            .equalTo("serviceType", id)

    }

}
