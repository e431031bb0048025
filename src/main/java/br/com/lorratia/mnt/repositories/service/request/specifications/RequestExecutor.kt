/*
 * Resolves the Executor assigned to a ServiceRequest; fetchResult returns the first Executor whose
 * executor field equals request.executor, or null.
 */
package br.com.lorratia.mnt.repositories.service.request.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class RequestExecutor(private val request: ServiceRequest)
    : RealmSpecification<Executor, Executor>() {

    override fun fetchResult(manager: Realm) = makeQuery(manager).findFirst()

    override fun makeQuery(realm: Realm): RealmQuery<Executor> =
        realm.where<Executor>().let {
            // A null executor yields an always-false query instead of an equality test on null, so
            // fetchResult returns null for unassigned requests.
            if (request.executor != null) {
                it.equalTo("executor", request.executor)
            } else {
                it.alwaysFalse()
            }
        }

}
