/*
 * Finds the WorkCenter that a Location refers to by matching its workCenterCode against
 * WorkCenter.workCenter. fetchResult returns the first match, or null when there is none.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import io.realm.Realm
import io.realm.RealmQuery

class LocationWorkCenter(private val location: Location) : RealmSpecification<WorkCenter, WorkCenter?>() {

    override fun fetchResult(manager: Realm): WorkCenter? {

        return makeQuery(manager).findFirst()

    }

    override fun makeQuery(realm: Realm): RealmQuery<WorkCenter> {

        val workCenterCode = location.workCenterCode

        return realm.where(WorkCenter::class.java).run {

            if (!workCenterCode.isNullOrBlank()) {
                equalTo(WorkCenter::workCenter.name, workCenterCode)
            } else {
                // A blank or missing code makes the query match nothing, so fetchResult yields
                // null rather than whichever work center comes first.
                alwaysFalse()
            }

        }

    }

}
