/*
 * Holds Realm bulk operations on Input rows used around sync: one deletes the unlocked inputs of
 * an order and plan, the other clears the sync lock on every locked input. Both write through the
 * Realm they are given, so the caller must already have a write transaction open.
 */
package br.com.lorratia.mnt.repositories.input

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.Input
import io.realm.Realm

class InputRepository : RealmRepository<Input>() {

    companion object {
        fun deleteNonSyncLockedByOrder(realm: Realm, order: String, plan: String) {
            realm.isInTransaction
            val query = realm.where(Input::class.java)
                    .equalTo("order", order)
                    .equalTo("plan", plan)
                    .equalTo("isSyncLocked", false)
            query.findAll().deleteAllFromRealm()

        }

        fun unlockSynchronized(realm: Realm) {
            realm.isInTransaction
            val query = realm.where(Input::class.java)
                    .equalTo("isSyncLocked", true)
            query.findAll().forEach { input ->
                input.isSyncLocked = false
            }
        }
    }
}
