package br.com.lorratia.mnt.ui.main.service.orders.events

import br.com.lorratia.mnt.business.model.filters.OrderFilter

/**
 * Indica que o filtro foi foi carregado/atualizado.
 */
data class OrderFilterLoaded(val filter: OrderFilter)
