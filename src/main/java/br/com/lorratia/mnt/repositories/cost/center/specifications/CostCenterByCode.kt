/*
 * Looks up a single cost center by exact code match, returning null from fetchResult when none has
 * that code.
 */
package br.com.lorratia.mnt.repositories.cost.center.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter

import io.realm.Realm
import io.realm.RealmQuery

class CostCenterByCode(private val code: String) : RealmSpecification<CostCenter, CostCenter?>() {

    /**
     * findFirst yields only one row even if several share the code.
     */
    override fun fetchResult(manager: Realm): CostCenter? = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm): RealmQuery<CostCenter> =
        realm.where(CostCenter::class.java)
            .equalTo("code", code)

}
