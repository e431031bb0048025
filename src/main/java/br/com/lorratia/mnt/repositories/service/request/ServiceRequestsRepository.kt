/*
 * Loads a ServiceRequest and a chosen set of its related records into one ServiceRequestVO. Both
 * public methods open the default Realm, pass it to findRequestData and close it when the use
 * block ends, so every lookup runs on that one instance. A caller-supplied lambda sets up a
 * Filters object that decides which related lookups run. Each lookup goes through its own
 * specification object's fetchResult.
 */
package br.com.lorratia.mnt.repositories.service.request

import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestCostCenter
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestEquipment
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestExecutor
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestLocation
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestOrdersData
import br.com.lorratia.mnt.repositories.service.request.specifications.RequestServiceType
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import io.realm.Realm

class ServiceRequestsRepository : RealmRepository<ServiceRequest>() {
    /**
     * Takes the first ServiceRequest whose "localId" field equals localId. If nothing matches,
     * findFirst yields null and EntityNotFoundException is thrown before any related lookup runs.
     */
    fun findRequestDataByLocalId(localId: String, mutateFilters: Filters.(ServiceRequest) -> Unit = {}): ServiceRequestVO {
        Realm.getDefaultInstance().use {
            val request = it.where(ServiceRequest::class.java).equalTo("localId", localId).findFirst() ?: throw EntityNotFoundException()
            return findRequestData(it, request, mutateFilters)

        }
    }
    /**
     * Uses the given request object as is, with no lookup by id.
     */
    fun findRequestDataByRequest(request: ServiceRequest, mutateFilters: Filters.(ServiceRequest) -> Unit = {}): ServiceRequestVO {
        Realm.getDefaultInstance().use {
            return findRequestData(it, request, mutateFilters)
        }
    }

    /**
     * Filters begins at its own defaults, and the lambda then changes it with the request as its
     * argument, so the choice can depend on the request. For example, passing { fetchExecutor =
     * false } leaves executor null. A lookup that finds nothing stays null.
     */
    private fun findRequestData(realm: Realm, request: ServiceRequest, mutateFilters: Filters.(ServiceRequest) -> Unit): ServiceRequestVO {
        val filters = Filters().apply { mutateFilters.invoke(this, request) }
        // Arguments are positional and must follow the ServiceRequestVO parameter order. Entity
        // results go through copyFromRealm, giving detached copies not bound to the Realm the
        // caller closes. Request orders are passed as fetchResult returns them.
        return ServiceRequestVO(
            request,
            if (filters.fetchEquipment) RequestEquipment(request).fetchResult(realm)?.let(realm::copyFromRealm) else null,
            if (filters.fetchLocation) RequestLocation(request).fetchResult(realm)?.let(realm::copyFromRealm) else null,
            if (filters.fetchCostCenter) RequestCostCenter(request).fetchResult(realm)?.let(realm::copyFromRealm) else null,
            if (filters.fetchServiceType) RequestServiceType(request).fetchResult(realm)?.let(realm::copyFromRealm) else null,
            if (filters.fetchExecutor) RequestExecutor(request).fetchResult(realm)?.let(realm::copyFromRealm) else null,
            if (filters.fetchRequestOrders) RequestOrdersData(request).fetchResult(realm) else null
        )
    }
}
