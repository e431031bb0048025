/*
 * Holds a service request together with its optionally loaded related records. Each nullable field
 * is null when its lookup was skipped or found nothing.
 */
package br.com.lorratia.mnt.repositories.service.request.composed.models

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.model.service.request.ServiceType

import io.realm.RealmResults

/**
 * equipment, location and costCenter are fixed at construction, while serviceType, executor and
 * requestOrders can be reassigned afterwards.
 */
data class ServiceRequestVO(
    val request: ServiceRequest,
    val equipment: Equipment?,
    val location: Location?,
    val costCenter: CostCenter?,
    var serviceType: ServiceType?,
    var executor: Executor?,
    var requestOrders: RealmResults<RequestOrder>?
)
