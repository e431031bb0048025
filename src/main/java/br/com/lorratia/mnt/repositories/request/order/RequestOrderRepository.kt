/*
 * Manages RequestOrder rows in Realm: changing an order's code, marking it finished, deleting it,
 * plus sync helpers that drop a request's unlocked orders or clear every sync lock. Instance
 * methods open the default Realm themselves and close it when done. The companion helpers use a
 * Realm passed in and need a write transaction already open.
 */
package br.com.lorratia.mnt.repositories.request.order

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import io.realm.Realm
import timber.log.Timber

class RequestOrderRepository : RealmRepository<RequestOrder>() {

    fun updateLocalCode(newCode: String, item: RequestOrder) {
        val realm = Realm.getDefaultInstance()
        // A managed item is copied out first so it stays usable after its stored row is deleted
        // below; an unmanaged item is changed in place, so the caller's object gets the new code.
        val order = if (item.isManaged) realm.copyFromRealm(item) else item
        try {
        realm.executeTransaction {
            val find = realm.where(RequestOrder::class.java)
                    .equalTo("orderCode", order.orderCode)
                    .findFirst()
            // The old row is removed before the copy with the new code is inserted, so the order
            // is not stored under both codes.
            if (find != null) {
                find.deleteFromRealm()
            }
            order.orderCode = newCode
            realm.copyToRealm(order)
        }
        } finally {
            realm.close()
        }
    }

    fun finishByOrder(orderCode: String) {
        val realm = Realm.getDefaultInstance()
        // The write runs on the background Realm passed as it, so this returns before the change
        // is saved; the instance opened above is closed in both the success and error callbacks.
        realm.executeTransactionAsync({
            val order = it.where(RequestOrder::class.java)
                    .equalTo("orderCode", orderCode)
                    .findFirst()
            if (order != null) {
                order.finished = true
            }
        }, { realm.close() }, {
            Timber.e(it, "Error at finishByOrder transaction")
            realm.close()
        })
    }

    fun deleteByOrder(orderCode: String) {
        val realm = Realm.getDefaultInstance()
        // Follows the same async pattern as finishByOrder; an unknown order code leaves the store
        // unchanged.
        realm.executeTransactionAsync({
            val order = it.where(RequestOrder::class.java)
                    .equalTo("orderCode", orderCode)
                    .findFirst()
            if (order != null) {
                order.deleteFromRealm()
            }
        }, { realm.close() }, {
            Timber.e(it, "Error at deleteByOrder transaction")
            realm.close()
        })
    }


    companion object {
        /**
         * Orders with isSyncLocked true survive, so only the request's unlocked orders are
         * removed.
         */
        fun deleteNonSyncLockedByRequest(realm: Realm, requestCode: String) {
            realm.isInTransaction
            val query = realm.where(RequestOrder::class.java)
                    .equalTo("serviceRequest", requestCode)
                    .equalTo("isSyncLocked", false)
            query.findAll().deleteAllFromRealm()

        }

        fun unlockSynchronized(realm: Realm) {
            realm.isInTransaction
            val query = realm.where(RequestOrder::class.java)
                    .equalTo("isSyncLocked", true)
            query.findAll().forEach { order ->
                order.isSyncLocked = false
            }
        }
    }
}
