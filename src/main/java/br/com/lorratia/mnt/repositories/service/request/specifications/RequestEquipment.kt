/*
 * Resolves the Equipment referenced by a ServiceRequest by matching Equipment.code against
 * request.equipment; fetchResult returns the first match, or null when no record has that code.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.kotlin.where

class RequestEquipment(private val request: ServiceRequest)
    : RealmSpecification<Equipment, Equipment>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm) = realm.where<Equipment>().equalTo("code", request.equipment)

}
