/*
 * Warehouse picker domain: it loads for an optional product, receives the Warehouse list and
 * relays the chosen warehouse.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.sync.model.Warehouse

interface IWarehousePickerDomain {
	fun load(product: String?)
	fun onFinishLoad(items: List<Warehouse>)
	fun selectWarehouseFromAdapter(warehouse: Warehouse)
}
