/*
 * Maps JSON onto ServiceRequest through the Gson-based mapper and also serves as a DeleteHandler.
 * createOrMerge reuses the stored localId when a row with the same serviceRequest already exists,
 * and otherwise assigns a fresh one and inserts the instance.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.synchronizer.entities.DeleteHandler
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper
import io.realm.Realm

class ServiceRequestMap : ProtheusGsonEntityMapper<ServiceRequest>(ServiceRequest::class.java), DeleteHandler {
    override val matchesFile = "request"
    override val pkFieldName = "serviceRequest"
    override val prettyDescription = "solicitação de servicos"

    override fun createOrMerge(realm: Realm, instance: ServiceRequest) {
        if(instance.serviceRequest != null){
            val lastRequest = realm.where(ServiceRequest::class.java)
                    .equalTo("serviceRequest",instance.serviceRequest)
                    .findFirst()
            // The stored localId is copied onto the incoming instance before copyToRealmOrUpdate.
            // After that, RequestOrderRepository.deleteNonSyncLockedByRequest runs for this
            // serviceRequest.
            if(lastRequest != null) {
                instance.localId = lastRequest.localId
                realm.copyToRealmOrUpdate(instance)
                gambiarraThatProtheusMadeMeDo(realm,instance)
            }else{
                instance.assignLocalId()
                realm.copyToRealm(instance)
            }
        }else{
            // A request whose serviceRequest is null is always inserted as a new row with a
            // freshly assigned localId.
            instance.assignLocalId()
            realm.copyToRealm(instance)
        }
    }

    private fun gambiarraThatProtheusMadeMeDo(realm: Realm, instance: ServiceRequest){
        RequestOrderRepository.deleteNonSyncLockedByRequest(realm,instance.serviceRequest!!)
    }

    /**
     * For each serviceRequest value in the list, this deletes every matching request row and then
     * calls deleteNonSyncLockedByRequest for that same value.
     */
    override fun handleDelete(realm: Realm, list: List<String>) {
        list.forEach { missingRequest ->
            realm.where(ServiceRequest::class.java)
                    .equalTo("serviceRequest",missingRequest)
                    .findAll()
                    .deleteAllFromRealm()
            RequestOrderRepository.deleteNonSyncLockedByRequest(realm,missingRequest)
        }
    }
}
