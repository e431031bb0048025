/*
 * Form callbacks for a chosen ServiceHolder and a chosen MaintenanceSequencePair, the same types
 * that the service and maintenance pickers' selectBy callbacks take.
 */
package br.com.lorratia.mnt.ui.contract.composer

import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.business.model.holder.ServiceHolder

interface ServiceFormContract {
    fun onSelectService(service: ServiceHolder)
    fun onSelectMaintenance(maintenance: MaintenanceSequencePair)
}
