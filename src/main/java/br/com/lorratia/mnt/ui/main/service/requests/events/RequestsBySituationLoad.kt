/*
 * Pairs a situation with the requests loaded for it, so a receiver knows which list arrived.
 */
package br.com.lorratia.mnt.ui.main.service.requests.events

import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO

data class RequestsBySituationLoad(
        val orderSituation: ServiceRequestSituation,
        val list: List<ServiceRequestVO>)
