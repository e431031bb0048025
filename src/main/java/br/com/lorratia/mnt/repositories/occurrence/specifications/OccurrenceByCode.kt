/*
 * Looks up one occurrence type by exact code; fetchResult returns the first match, or null when no
 * row has that code, and blocked types are not filtered out.
 */
package br.com.lorratia.mnt.repositories.occurrence.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.OccurrenceType
import io.realm.Realm
import io.realm.RealmQuery

class OccurrenceByCode(private val code: String)
    : RealmSpecification<OccurrenceType, OccurrenceType?>() {

    override fun fetchResult(manager: Realm): OccurrenceType? {
        return makeQuery(manager).findFirst()
    }

    override fun makeQuery(realm: Realm): RealmQuery<OccurrenceType> {
        return realm.where(OccurrenceType::class.java)
                .equalTo("code", code)

    }
}
