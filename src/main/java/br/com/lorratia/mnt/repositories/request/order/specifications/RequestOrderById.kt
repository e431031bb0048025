/*
 * Finds a single RequestOrder that matches both orderCode and plan: makeQuery holds the filter and
 * fetchResult runs it with findFirst.
 */
package br.com.lorratia.mnt.repositories.request.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder

import io.realm.Realm
import io.realm.RealmQuery

class RequestOrderById(
    private val orderCode: String,
    private val plan: String
) : RealmSpecification<RequestOrder, RequestOrder?>() {

    /**
     * Returns null unless one order matches both values, so a matching code with a different plan
     * is not returned.
     */
    override fun fetchResult(manager: Realm): RequestOrder? {
        return makeQuery(manager)
            .findFirst()
    }

    override fun makeQuery(realm: Realm): RealmQuery<RequestOrder> {
        return realm.where(RequestOrder::class.java)
            .equalTo("orderCode", orderCode)
            .equalTo("plan", plan)
    }
}
