/*
 * Builds a Realm query over Equipment that can leave out blocked items and items with an empty
 * counters list, and returns every match sorted by code. fetchResult runs makeQuery and
 * materialises the query with findAll.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllEquipments(private val exceptBlocked: Boolean = false, private val onlyWithCounters: Boolean = false) :
    RealmSpecification<Equipment, RealmResults<Equipment>>() {

    override fun fetchResult(manager: Realm): RealmResults<Equipment> = makeQuery(manager).findAll()

    override fun makeQuery(realm: Realm): RealmQuery<Equipment> {

        return realm.where(Equipment::class.java)
            .apply {
                if (exceptBlocked) {
                    // This uses notEqualTo rather than equalTo(false), so any record whose blocked
                    // field is not true is kept.
                    notEqualTo(Equipment::blocked.name, true)
                }
            }
            .apply {
                if (onlyWithCounters) {
                    isNotEmpty(Equipment::counters.name)
                }
            }
            .sort(Equipment::code.name)
    }
}
