/*
 * Builds a query for unblocked occurrence types, excluding codes tied to one occurrence and also
 * listed as exceptions for a family. makeQuery reads both code lists first, and fetchResult runs
 * the resulting query.
 */
package br.com.lorratia.mnt.repositories.occurrence.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Associated
import br.com.lorratia.mnt.sync.model.ExceptionFamily
import br.com.lorratia.mnt.sync.model.OccurrenceType
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AssociatedOccurrences(private val family: String, private val code: String)
    : RealmSpecification<OccurrenceType, RealmResults<OccurrenceType>>() {

    override fun fetchResult(manager: Realm): RealmResults<OccurrenceType> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<OccurrenceType> {
        val associated = realm.where(Associated::class.java)
                .equalTo("occurrence", code)
                .findAll()

        val selectedCodes = associated
                .map { it.associated }.toTypedArray()

        val exceptionCodes = realm.where(ExceptionFamily::class.java)
                .equalTo("family", family)
                .findAll().map { it.occurrence }
                .toTypedArray()

        // The NOT wraps both IN clauses, so a code is dropped only when it is in both lists: with
        // exceptions {A, B} and associations {B, C}, only B is excluded and A and C remain.
        return realm.where(OccurrenceType::class.java)
                .equalTo("blocked", false)
                .and().not()
                .beginGroup()
                .`in`("code", exceptionCodes)
                .and()
                .`in`("code", selectedCodes)
                .endGroup()

    }

}
