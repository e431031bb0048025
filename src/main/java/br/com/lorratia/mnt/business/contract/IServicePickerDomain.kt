/*
 * Service picker domain: it loads services for an equipment, receives the ServiceListItem list,
 * relays an adapter selection and passes along the ServiceType values to exclude.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.model.ServiceListItem

interface IServicePickerDomain {
	fun load(equipment: String)
	fun onFinishLoad(items: List<ServiceListItem>)
	fun selectServiceFromAdapter(service: ServiceListItem)
	fun disallowTypes(disallowedTypes: List<ServiceType>)
}
