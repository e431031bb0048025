/*
 * Stores ServiceType records through RealmRepository and adds a case-insensitive search on name or
 * serviceType to an existing query.
 */
package br.com.lorratia.mnt.repositories.service.type

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import io.realm.Case
import io.realm.RealmQuery

class ServiceTypeRepository: RealmRepository<ServiceType>() {

    companion object {

        fun applySearchByCodeAndName(query : RealmQuery<ServiceType>, term : String) : RealmQuery<ServiceType> {
            // The group keeps the OR self-contained, so any condition chained after this call is
            // ANDed with the whole name-or-serviceType match.
            return query.beginGroup()
                .contains("name", term, Case.INSENSITIVE)
                    .or()
                .contains("serviceType", term, Case.INSENSITIVE)
                .endGroup()
        }

    }
}
