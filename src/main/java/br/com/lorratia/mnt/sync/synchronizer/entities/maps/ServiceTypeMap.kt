/*
 * Maps JSON onto ServiceType entirely through the Gson-based base mapper, with serviceType as the
 * primary-key field and no custom field handling.
 */
package br.com.lorratia.mnt.sync.synchronizer.entities.maps

import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusGsonEntityMapper

class ServiceTypeMap : ProtheusGsonEntityMapper<ServiceType>(ServiceType::class.java) {
    override val pkFieldName = "serviceType"
    override val prettyDescription = "tipo de serviço"
    override val matchesFile = "serviceType"
}
