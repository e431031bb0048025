/*
 * Resolves a Location for a ServiceRequest by matching Location.code against request.equipment;
 * fetchResult returns the first match, or null when none has that code.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.kotlin.where

class RequestLocation(private val request: ServiceRequest)
    : RealmSpecification<Location, Location>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm) = realm.where<Location>().equalTo("code", request.equipment)

}
