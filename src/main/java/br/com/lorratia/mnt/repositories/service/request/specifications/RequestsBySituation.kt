/*
 * Builds the query for ServiceRequests in a given situation by layering up to three optional steps
 * on one RealmQuery: it hides requests awaiting delete sync, filters by situation and sorts by
 * priority; fetchResult returns all matches.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.kotlin.where

class RequestsBySituation(private val situation: ServiceRequestSituation,
                          private val sortedByPriority: Boolean = true,
                          private val onlyNotMarkedForExclusion: Boolean = false)
    : RealmSpecification<ServiceRequest, RealmResults<ServiceRequest>>() {

    override fun fetchResult(manager: Realm): RealmResults<ServiceRequest> = makeQuery(manager).findAll()

    override fun makeQuery(realm: Realm): RealmQuery<ServiceRequest> {
        var query = realm.where<ServiceRequest>()

        if (this.onlyNotMarkedForExclusion) {
            query = query.notEqualTo("isAwaitingDeleteSync", true)
        }

        // ALL skips the situation filter entirely; any other value compares the stored situation
        // field with the enum's fieldRepresentation.
        if (situation != ServiceRequestSituation.ALL) {
            query = query.equalTo("situation", situation.fieldRepresentation)
        }

        // Realm's sort defaults to ascending order, so lower priority values come first.
        if (sortedByPriority) {
            query = query.sort("priority")
        }

        return query
    }

}
