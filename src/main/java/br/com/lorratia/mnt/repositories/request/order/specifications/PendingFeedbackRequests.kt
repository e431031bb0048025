/*
 * Selects every ServiceRequest whose situation field equals "E" and whose isAwaitingFeedbackSync
 * flag is false, and returns them as live RealmResults.
 */
package br.com.lorratia.mnt.repositories.request.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class PendingFeedbackRequests : RealmSpecification<ServiceRequest, RealmResults<ServiceRequest>>() {

    override fun fetchResult(manager: Realm): RealmResults<ServiceRequest> {
        return makeQuery(manager)
            .findAll()
    }

    /**
     * Both conditions are ANDed, and fetchResult runs this same query, so any change here changes
     * the returned set.
     */
    override fun makeQuery(realm: Realm): RealmQuery<ServiceRequest> {
        return realm.where(ServiceRequest::class.java)
            .equalTo("situation", "E")
            .equalTo("isAwaitingFeedbackSync", false)
    }
}
