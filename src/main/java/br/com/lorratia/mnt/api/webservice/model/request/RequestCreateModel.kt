/*
 * Builds the payload for creating a service request, either field by field or from a sync-layer
 * ServiceRequest, leaving most fields nullable.
 */
package br.com.lorratia.mnt.api.webservice.model.request

import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import java.util.Calendar
import java.util.Date

data class RequestCreateModel(val equipment: String?,
                              val dateTime: Date,
                              val description: String,
                              val serviceType: String?,
                              val telephoneExtension: String?,
                              val counter: Int?,
                              val secondCounter: Int?,
                              val costCenter: String?,
                              val location: Boolean?) {
    /**
     * Copies every field from the ServiceRequest except dateTime, which is not read from the
     * request at all.
     */
    constructor(request: ServiceRequest) : this(
            equipment = request.equipment,
            dateTime = Calendar.getInstance().time,
            description = request.description,
            serviceType = request.serviceType,
            telephoneExtension = request.telephoneExtension,
            counter = request.counter,
            secondCounter = request.secondCounter,
            costCenter = request.costCenter,
            location = request.location
    )
}
