/*
 * Selects every Worker record, with an option to leave out the blocked ones, sorted by code in
 * ascending order. fetchResult runs the query from makeQuery with findAll.
 */
package br.com.lorratia.mnt.repositories.worker.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.input.Worker
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllWorkers(
    private val exceptBlocked: Boolean = false
) : RealmSpecification<Worker, RealmResults<Worker>>() {

    override fun fetchResult(manager: Realm): RealmResults<Worker> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Worker> {
        var query = realm.where(Worker::class.java)
        query = if (exceptBlocked) query.notEqualTo("blocked", true) else query
        // The sort is added after the filter, so it applies whether or not exceptBlocked is set.
        return query.sort("code")
    }
}
