/*
 * Looks up one ServiceRequest whose serviceRequest field equals the given id; fetchResult returns
 * the first match, or null when none exists.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.kotlin.where

class RequestById(private val id: String) : RealmSpecification<ServiceRequest, ServiceRequest>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm) = realm.where<ServiceRequest>().equalTo("serviceRequest", id)

}
