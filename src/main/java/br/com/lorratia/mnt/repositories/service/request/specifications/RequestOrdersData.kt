/*
 * Collects every RequestOrder tied to a ServiceRequest by matching their serviceRequest field to
 * the request's serviceRequest id; fetchResult returns all matches as RealmResults, which are
 * empty when the request has no orders.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.kotlin.where

class RequestOrdersData(private val request: ServiceRequest)
    : RealmSpecification<RequestOrder, RealmResults<RequestOrder>>() {

    override fun fetchResult(manager: Realm): RealmResults<RequestOrder> = makeQuery(manager).findAll()

    override fun makeQuery(realm: Realm): RealmQuery<RequestOrder> =
        realm.where<RequestOrder>().equalTo("serviceRequest", request.serviceRequest)

}
