/*
 * Builds the Realm query for every stored ServiceRequest, optionally dropping those flagged as
 * awaiting delete sync; fetchResult runs the query from makeQuery and returns all matches.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.kotlin.where

class AllRequests(private val onlyNotMarkedForExclusion: Boolean = false)
    : RealmSpecification<ServiceRequest, RealmResults<ServiceRequest>>() {

    override fun fetchResult(manager: Realm): RealmResults<ServiceRequest> = makeQuery(manager).findAll()

    override fun makeQuery(realm: Realm): RealmQuery<ServiceRequest> {
        var query = realm.where<ServiceRequest>()

        // With the flag off, no filter is added, so requests still awaiting delete sync are
        // included too.
        if (onlyNotMarkedForExclusion) {
            query = query.notEqualTo("isAwaitingDeleteSync", true)
        }

        return query
    }

}
