/*
 * Looks up one Equipment by an exact, case-sensitive code match. fetchResult returns the first hit
 * from makeQuery, or null when no record has that code.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import io.realm.Realm
import io.realm.RealmQuery

class EquipmentByCode(private val code: String) : RealmSpecification<Equipment, Equipment?>() {

    override fun makeQuery(realm: Realm): RealmQuery<Equipment> =
        realm.where(Equipment::class.java).equalTo(Equipment::code.name, code)

    override fun fetchResult(manager: Realm): Equipment? {
        return makeQuery(manager).findFirst()
    }

}
