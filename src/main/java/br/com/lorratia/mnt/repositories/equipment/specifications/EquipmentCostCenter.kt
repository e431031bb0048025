/*
 * Resolves the CostCenter that an Equipment points to by matching the equipment's costCenter field
 * against CostCenter.code. fetchResult returns the first match, or null when there is none.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import io.realm.Realm
import io.realm.RealmQuery

class EquipmentCostCenter(private val equipment: Equipment) : RealmSpecification<CostCenter, CostCenter?>() {

    override fun fetchResult(manager: Realm): CostCenter? {

        return makeQuery(manager).findFirst()

    }

    override fun makeQuery(realm: Realm): RealmQuery<CostCenter> {

        // The code is read when makeQuery runs, not at construction, so a change to the equipment
        // between calls changes the query.
        val code = equipment.costCenter

        return realm.where(CostCenter::class.java).run {

            if (!code.isNullOrBlank()) {
                equalTo(CostCenter::code.name, code)
            } else {
                // No results when the equipment has no cost center
                alwaysFalse()
            }

        }

    }



}
