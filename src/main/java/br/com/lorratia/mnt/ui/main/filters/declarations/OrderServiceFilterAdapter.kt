/*
 * Tells the shared observable adapter how to label a service, using the entity's name and code as
 * they are. The listener is passed through to the base class.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

internal class OrderServiceFilterAdapter(listener: (Service, Boolean) -> Unit) :
    ObservableEntityAdapter<Service>(listener) {

    override fun getItemName(entity: Service): String {
        return entity.name
    }

    override fun getItemCode(entity: Service): String {
        return entity.code
    }
}
