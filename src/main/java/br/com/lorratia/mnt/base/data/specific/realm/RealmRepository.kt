/*
 * Realm-backed Repository where each write opens the default Realm, runs one transaction and
 * closes that instance in a finally block, even when the transaction throws. Queries pass a
 * default instance to the specification and leave it open.
 */
package br.com.lorratia.mnt.base.data.specific.realm

import br.com.lorratia.mnt.base.data.Repository
import br.com.lorratia.mnt.base.data.Specification

import io.realm.Realm
import io.realm.RealmObject

abstract class RealmRepository<T : RealmObject> : Repository<Realm, T> {

    override fun <R> query(specification: Specification<Realm, R>): R =
            Realm.getDefaultInstance().let {
                specification.fetchResult(it)
            }

    override fun insertOrUpdateAll(items: Collection<T>) {
        Realm.getDefaultInstance().run {
            try {
                executeTransaction { realm -> realm.insertOrUpdate(items) }
            } finally {
                close()
            }
        }
    }

    override fun insertOrUpdate(item: T) {
        // Wraps the item in a provider so both insertOrUpdate overloads share one write path.
        insertOrUpdate { item }
    }

    fun insertOrUpdate(itemProvider: () -> T) {
        Realm.getDefaultInstance().run {
            try {
                executeTransaction { realm -> realm.insertOrUpdate(itemProvider()) }
            } finally {
                close()
            }
        }
    }

    override fun delete(item: T) {
        Realm.getDefaultInstance().run {
            try {
                // deleteFromRealm acts on the Realm the item belongs to, not on the lambda's
                // instance, so the item must be a managed object.
                executeTransaction { item.deleteFromRealm() }
            } finally {
                close()
            }
        }
    }

    /**
     * The block gets no Realm reference, so it must work on managed objects or open its own
     * instance.
     */
    fun executeTransaction(transaction: () -> Unit) {
        Realm.getDefaultInstance().run {
            try {
                executeTransaction { transaction() }
            } finally {
                close()
            }
        }
    }

}
