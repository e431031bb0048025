/*
 * Warehouse picker view that adds its domain, a Warehouse list to display and the adapter's chosen
 * warehouse to the inherited progress toggling.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.contract.IWarehousePickerDomain
import br.com.lorratia.mnt.sync.model.Warehouse

interface WarehousePickerContract: PickerContract {

    val domain: IWarehousePickerDomain

    fun setItems(items: List<Warehouse>)
    fun selectWarehouseFromAdapter(warehouse: Warehouse)
}
