/*
 * Selects the WorkCenter records whose costCenter field equals the given id string, with an option
 * to leave out the blocked ones. fetchResult runs the query from makeQuery with findAll on the
 * given Realm.
 */
package br.com.lorratia.mnt.repositories.work.center.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class WorkCentersByCostCenterId(
        private val costCenterId: String,
        private val exceptBlocked: Boolean = false
) : RealmSpecification<WorkCenter, RealmResults<WorkCenter>>() {

    override fun fetchResult(manager: Realm): RealmResults<WorkCenter> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<WorkCenter> {
        var query = realm.where(WorkCenter::class.java).equalTo("costCenter", costCenterId)
        // This is the same blocked filter as in AllWorkCenters: with exceptBlocked true, only
        // records whose blocked is not true remain.
        query = if (exceptBlocked) query.notEqualTo("blocked", true) else query
        return query
    }
}
