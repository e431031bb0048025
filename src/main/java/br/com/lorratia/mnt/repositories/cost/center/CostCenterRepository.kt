/*
 * Supplies a Realm repository for cost centers plus a shared filter for searching them by text.
 */
package br.com.lorratia.mnt.repositories.cost.center

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.CostCenter

import io.realm.Case
import io.realm.RealmQuery

class CostCenterRepository : RealmRepository<CostCenter>() {

    companion object {

        /**
         * Grouping keeps the OR local, so "ab" matches name "Lab" or code "AB1",
         * case-insensitively.
         */
        fun applySearchByCodeAndName(query: RealmQuery<CostCenter>, term: String) =
            query.beginGroup()
                .contains("name", term, Case.INSENSITIVE)
                .or()
                .contains("code", term, Case.INSENSITIVE)
                .endGroup()

    }

}
