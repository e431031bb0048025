/*
 * Selects the unblocked occurrence types of one type, minus any code an exception family lists.
 * makeQuery reads that family's exception codes first, then filters OccurrenceType by them, and
 * fetchResult returns every match.
 */
package br.com.lorratia.mnt.repositories.occurrence.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.ExceptionFamily
import br.com.lorratia.mnt.sync.model.OccurrenceType
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class OccurrencesByType(private val type: String, private val exceptionFamily: String = "")
    : RealmSpecification<OccurrenceType, RealmResults<OccurrenceType>>() {

    override fun fetchResult(manager: Realm): RealmResults<OccurrenceType> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<OccurrenceType> {
        // Only ExceptionFamily rows whose family equals exceptionFamily exactly contribute codes
        // to exclude.
        val codes = realm.where(ExceptionFamily::class.java)
                .equalTo("family", exceptionFamily)
                .findAll().map { it.occurrence }
                .toTypedArray()
        return realm.where(OccurrenceType::class.java)
                .equalTo("blocked", false)
                .and()
                .equalTo("type", type)
                .and()
                .not().`in`("code", codes)

    }

}
