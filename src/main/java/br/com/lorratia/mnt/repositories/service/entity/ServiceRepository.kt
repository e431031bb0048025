/*
 * Repository for Service records, with one helper that narrows a Service query by a text term.
 */
package br.com.lorratia.mnt.repositories.service.entity

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.Service

import io.realm.Case
import io.realm.RealmQuery

class ServiceRepository : RealmRepository<Service>() {

    companion object {

        /**
         * The group keeps the OR self-contained, so other conditions on the query are ANDed with
         * both checks together; matching ignores case.
         */
        @Suppress("unused")
        fun applySearchByCodeAndName(query: RealmQuery<Service>, term: String): RealmQuery<Service> =
            query
                .beginGroup()
                .contains("name", term, Case.INSENSITIVE)
                .or()
                .contains("code", term, Case.INSENSITIVE)
                .endGroup()
    }
}
