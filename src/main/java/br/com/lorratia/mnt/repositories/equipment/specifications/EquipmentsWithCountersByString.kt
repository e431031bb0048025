/*
 * Searches equipment that has at least one counter for a case-insensitive substring of query in
 * several text fields. fetchResult returns all matches, and no sort is applied.
 */
package br.com.lorratia.mnt.repositories.equipment.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class EquipmentsWithCountersByString(private val query: String) : RealmSpecification<Equipment, RealmResults<Equipment>>() {
    /**
     * The group binds the OR chain together, so isNotEmpty applies to every alternative. The
     * counters.name path matches when the name of any linked counter contains the text; for
     * example, "oil" finds an equipment whose counter is named "Oil Hours".
     */
    override fun makeQuery(realm: Realm): RealmQuery<Equipment> =
        realm.where(Equipment::class.java)
            .isNotEmpty(Equipment::counters.name)
            .and()
            .beginGroup()
            .contains(Equipment::code.name, query, Case.INSENSITIVE)
            .or()
            .contains(Equipment::costCenterName.name, query, Case.INSENSITIVE)
            .or()
            .contains(Equipment::localization.name, query, Case.INSENSITIVE)
            .or()
            .contains(Equipment::name.name, query, Case.INSENSITIVE)
            .or()
            .contains("${Equipment::counters.name}.name", query, Case.INSENSITIVE)
            .endGroup()

    override fun fetchResult(manager: Realm): RealmResults<Equipment> {
        return makeQuery(manager).findAll()
    }

}
