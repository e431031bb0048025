/*
 * Builds a Realm query over Executor records, optionally dropping blocked ones, and always sorts
 * the result by name.
 */
package br.com.lorratia.mnt.repositories.executor.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.Executor
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllExecutors(private val exceptBlocked: Boolean = false) : RealmSpecification<Executor, RealmResults<Executor>>() {
    override fun fetchResult(manager: Realm): RealmResults<Executor> {
        // findAll runs the query from makeQuery synchronously on the given Realm.
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Executor> {
        return realm.where(Executor::class.java).let {
            // Keeps only records whose blocked field is not true; otherwise the query is left
            // unfiltered.
            if (exceptBlocked)
                it.notEqualTo("blocked", true)
            else
                it
        }.sort("name")
    }
}
