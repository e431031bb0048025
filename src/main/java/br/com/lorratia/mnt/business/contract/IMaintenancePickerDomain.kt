/*
 * Maintenance picker domain: it loads by equipment and service, receives the
 * MaintenanceSequencePair list and relays a row chosen in the adapter.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.business.model.MaintenanceSequencePair

interface IMaintenancePickerDomain {
	fun load(equipment: String, service: String)

	fun onFinishLoad(items: List<MaintenanceSequencePair>)

	fun selectMaintenanceFromAdapter(maintenance: MaintenanceSequencePair)
}
