/*
 * Resolves the CostCenter referenced by a ServiceRequest by matching CostCenter.code against
 * request.costCenter; fetchResult returns the first match, or null when no record has that code.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.kotlin.where

class RequestCostCenter(private val request: ServiceRequest)
    : RealmSpecification<CostCenter, CostCenter>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm) = realm.where<CostCenter>().equalTo("code", request.costCenter)

}
