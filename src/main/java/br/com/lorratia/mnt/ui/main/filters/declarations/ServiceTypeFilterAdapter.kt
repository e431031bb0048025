/*
 * Labels service types for the shared observable adapter. The name comes from name, while the
 * value used as the item code is serviceType rather than a code property. The listener passes
 * through to the base class.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

internal class ServiceTypeFilterAdapter(listener: (ServiceType, Boolean) -> Unit) :
    ObservableEntityAdapter<ServiceType>(listener) {

    override fun getItemName(entity: ServiceType): String {
        return entity.name
    }

    override fun getItemCode(entity: ServiceType): String {
        return entity.serviceType
    }
}
