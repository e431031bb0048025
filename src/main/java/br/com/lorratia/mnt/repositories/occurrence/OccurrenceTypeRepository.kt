/*
 * Realm repository for OccurrenceType records, adding nothing to its base.
 */
package br.com.lorratia.mnt.repositories.occurrence

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.OccurrenceType

class OccurrenceTypeRepository : RealmRepository<OccurrenceType>() {

}
