package br.com.lorratia.mnt.ui.main.service.orders.events

import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO

/**
 * Indica que a lista de ordens por período foi carregado/atualizado
 */
data class OrderByTimeRangeLoad (
    val range: TimeRange,
    val list: List<ServiceOrderVO>
)
