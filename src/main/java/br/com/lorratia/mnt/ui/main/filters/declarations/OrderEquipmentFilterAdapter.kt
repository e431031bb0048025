/*
 * Tells the shared observable adapter how to label equipment, using the entity's own name and
 * code. The listener is passed unchanged to the base class.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

internal class OrderEquipmentFilterAdapter(listener: (Equipment, Boolean) -> Unit) :
    ObservableEntityAdapter<Equipment>(listener) {

    override fun getItemName(entity: Equipment): String {
        return entity.name
    }

    override fun getItemCode(entity: Equipment): String {
        return entity.code
    }
}
