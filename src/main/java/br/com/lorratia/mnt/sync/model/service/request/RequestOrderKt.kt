@file:JvmName("RequestOrderKt")

package br.com.lorratia.mnt.sync.model.service.request

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.ServiceOrder

/**
 * The inverse of ServiceOrder.asRequestOrder. A finished order gets local state "F", a canceled
 * one "C", any other none.
 */
fun RequestOrder.asServiceOrder() = ServiceOrder().also {
    it.code = orderCode
    it.plan = plan
    it.serviceRequest = serviceRequest
    it.expectedInitialDate = Transformer.toProtheusDate(startDateTime)
    it.expectedFinalDate = Transformer.toProtheusDate(endDateTime)
    it.observation = observation.orEmpty()
    it.sequence = sequence
    it.type = type
    it.localState = when {
        finished -> "F"
        canceled -> "C"
        else -> null
    }
    it.service = serviceCode
    it.equipment = equipmentCode
    it.location = location
    it.costCenter = costCenterCode
    it.workCenter = workCenterCode
}
