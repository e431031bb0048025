/*
 * Selects every WorkCenter record, with an option to leave out the blocked ones. makeQuery builds
 * the query, and fetchResult runs it with findAll.
 */
package br.com.lorratia.mnt.repositories.work.center.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllWorkCenters(
        private val exceptBlocked: Boolean = false
) : RealmSpecification<WorkCenter, RealmResults<WorkCenter>>() {

    override fun fetchResult(manager: Realm): RealmResults<WorkCenter> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<WorkCenter> {
        var query = realm.where(WorkCenter::class.java)
        // notEqualTo(true) keeps every record whose blocked is not true, including null if the
        // field allows null. With the flag false, no filter is added.
        query = if (exceptBlocked) query.notEqualTo("blocked", true) else query
        return query
    }
}
