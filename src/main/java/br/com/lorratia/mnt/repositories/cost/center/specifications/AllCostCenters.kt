/*
 * Specification listing every cost center sorted by code, optionally dropping blocked ones;
 * fetchResult runs the query built by makeQuery.
 */
package br.com.lorratia.mnt.repositories.cost.center.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllCostCenters(
    private val exceptBlocked: Boolean = false
) : RealmSpecification<CostCenter, RealmResults<CostCenter>>() {

    override fun fetchResult(manager: Realm): RealmResults<CostCenter> = makeQuery(manager).findAll()

    override fun makeQuery(realm: Realm): RealmQuery<CostCenter> = realm
        .where(CostCenter::class.java)
        .let {
            // notEqualTo true keeps rows whose blocked flag is false, so unblocked centers remain
            // when exceptBlocked is set.
            if (exceptBlocked) {
                it.notEqualTo("blocked", true)
            } else {
                it
            }
        }
        .sort("code")

}
