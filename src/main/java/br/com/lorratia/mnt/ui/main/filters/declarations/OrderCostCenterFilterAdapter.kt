/*
 * Tells the shared observable adapter how to label a cost center by reading the name and code
 * straight from the entity. The click listener goes to the base class unchanged.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

internal class OrderCostCenterFilterAdapter(listener: (CostCenter, Boolean) -> Unit) :
    ObservableEntityAdapter<CostCenter>(listener) {

    override fun getItemName(entity: CostCenter): String {
        return entity.name
    }

    override fun getItemCode(entity: CostCenter): String {
        return entity.code
    }
}
