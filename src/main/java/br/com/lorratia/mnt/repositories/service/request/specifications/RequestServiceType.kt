/*
 * Resolves the ServiceType of a ServiceRequest; fetchResult returns the first ServiceType whose
 * serviceType field equals request.serviceType, or null.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class RequestServiceType(private val request: ServiceRequest)
    : RealmSpecification<ServiceType, ServiceType>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm): RealmQuery<ServiceType> {
        val query = realm.where<ServiceType>()

        // When the request has no service type, an always-false query is returned, so fetchResult
        // yields null without filtering on a null value.
        return if (request.serviceType == null) {
            query.alwaysFalse()
        } else {
            query.equalTo("serviceType", request.serviceType)
        }
    }

}
