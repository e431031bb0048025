/*
 * Resolves the WorkCenter that an Equipment refers to by matching its workCenterCode against
 * WorkCenter.workCenter. fetchResult takes the first match, or null when there is none.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import io.realm.Realm
import io.realm.RealmQuery

class EquipmentWorkCenter(private val equipment: Equipment) : RealmSpecification<WorkCenter, WorkCenter?>() {

    override fun fetchResult(manager: Realm): WorkCenter? {

        return makeQuery(manager).findFirst()

    }

    override fun makeQuery(realm: Realm): RealmQuery<WorkCenter> {

        val workCenterCode = equipment.workCenterCode

        return realm.where(WorkCenter::class.java).run {

            if (!workCenterCode.isNullOrBlank()) {
                equalTo(WorkCenter::workCenter.name, workCenterCode)
            } else {
                // A null, empty or whitespace-only code yields a query that matches nothing, so
                // fetchResult returns null instead of an arbitrary work center.
                alwaysFalse()
            }

        }

    }

}
