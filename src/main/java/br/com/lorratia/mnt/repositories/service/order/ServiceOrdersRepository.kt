/*
 * Repository for ServiceOrder records that wraps orders in ServiceOrderVO and bookmarks or deletes
 * a stored order, found by code and plan. Each write opens its own default Realm and runs an
 * asynchronous transaction that looks the order up again through OrderById. It closes that Realm
 * in both the success and the error callback.
 */
package br.com.lorratia.mnt.repositories.service.order

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderById
import br.com.lorratia.mnt.sync.model.ServiceOrder

import io.realm.Realm

import timber.log.Timber

class ServiceOrdersRepository : RealmRepository<ServiceOrder>() {

    fun findOrderData(order: ServiceOrder): ServiceOrderVO {
        return ServiceOrderVO(order)
    }

    fun favoriteOrder(toUpdate: ServiceOrder, isFavorite : Boolean) {
        val realm = Realm.getDefaultInstance()
        // Only the plain code and plan values enter the background transaction, where the order is
        // looked up again in that transaction's Realm.
        val code = toUpdate.code
        val plan = toUpdate.plan
        realm.executeTransactionAsync({
            val order = OrderById(code, plan).fetchResult(it)!!
            order.bookmark = isFavorite
        }, {
            realm.close()
        }, {
            Timber.e(it, "Error in order bookmark")
            realm.close()
        })
    }

    fun deleteOrder(code: String, plan: String) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync({
            val order = OrderById(code, plan).fetchResult(it)!!
            order.deleteFromRealm()
        }, {
            realm.close()
        }, {
            Timber.e(it, "Error in order delete")
            realm.close()
        })
    }

    companion object {
        @Suppress("unused")
        fun findOrderDataById(realm: Realm, code: String, plan: String): ServiceOrderVO {
            val order = OrderById(code, plan).fetchResult(realm)!!
            return ServiceOrderVO(order)
        }
    }
}
