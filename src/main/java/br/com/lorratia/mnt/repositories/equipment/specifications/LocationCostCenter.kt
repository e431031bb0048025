/*
 * Finds the CostCenter that a Location refers to by matching its costCenterCode against
 * CostCenter.code. fetchResult returns the first match, or null when there is none.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Location
import io.realm.Realm
import io.realm.RealmQuery

class LocationCostCenter(private val location: Location) : RealmSpecification<CostCenter, CostCenter?>() {

    override fun fetchResult(manager: Realm): CostCenter? {

        return makeQuery(manager).findFirst()

    }

    override fun makeQuery(realm: Realm): RealmQuery<CostCenter> {

        // The code is read each time makeQuery runs, and a null, empty or whitespace-only value
        // leads to the alwaysFalse branch below.
        val code = location.costCenterCode

        return realm.where(CostCenter::class.java).run {

            if (!code.isNullOrBlank()) {
                equalTo(CostCenter::code.name, code)
            } else {
                // No results when the location has no cost center
                alwaysFalse()
            }

        }

    }



}
