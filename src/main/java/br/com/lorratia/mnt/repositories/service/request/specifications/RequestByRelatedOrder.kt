/*
 * Finds the ServiceRequest linked to an order in two steps: makeQuery fetches the RequestOrder
 * matching plan and orderCode, then delegates to RequestById with that order's serviceRequest id.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class RequestByRelatedOrder(private val plan: String, private val code: String)
    : RealmSpecification<ServiceRequest, ServiceRequest>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm): RealmQuery<ServiceRequest> {
        // The order lookup runs while the query is being built, not when fetchResult runs; a
        // missing order or a null serviceRequest yields an always-false query, so fetchResult
        // returns null.
        return realm.where<RequestOrder>()
                .equalTo("plan", plan)
                .equalTo("orderCode", code)
                .findFirst()
                ?.serviceRequest
                ?.let {
                    RequestById(it).makeQuery(realm)
                }
                ?: realm.where<ServiceRequest>().alwaysFalse()
    }

}
