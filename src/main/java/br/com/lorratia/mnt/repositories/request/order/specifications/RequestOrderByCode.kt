/*
 * Finds the first RequestOrder whose orderCode equals the given string: makeQuery builds the
 * filter and fetchResult runs it.
 */
package br.com.lorratia.mnt.repositories.request.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder

import io.realm.Realm
import io.realm.RealmQuery

class RequestOrderByCode(
    private val orderCode: String
) : RealmSpecification<RequestOrder, RequestOrder?>() {

    /**
     * Returns null when no order has this code; if several do, findFirst returns only one of them.
     */
    override fun fetchResult(manager: Realm): RequestOrder? {
        return makeQuery(manager)
            .findFirst()
    }

    override fun makeQuery(realm: Realm): RealmQuery<RequestOrder> {
        return realm.where(RequestOrder::class.java)
            .equalTo("orderCode", orderCode)
    }
}
