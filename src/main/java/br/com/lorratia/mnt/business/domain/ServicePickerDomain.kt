/*
 * Links a service picker screen to ServicePickerInteractor. It shows progress during load and
 * hides it once onFinishLoad has given the ServiceListItem list to the contract. Selections from
 * the adapter are relayed to the contract unchanged.
 */
package br.com.lorratia.mnt.business.domain

import br.com.lorratia.mnt.business.contract.IServicePickerDomain
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.interactor.ServicePickerInteractor
import br.com.lorratia.mnt.business.model.ServiceListItem
import br.com.lorratia.mnt.ui.contract.composer.ServicePickerContract

internal class ServicePickerDomain(private val contract: ServicePickerContract) : IServicePickerDomain {

	private val interactor = ServicePickerInteractor()

	/**
	 * Hands the excluded types to this domain's own interactor instance. Nothing reloads here, so
	 * a list that is already shown stays as it is.
	 */
	override fun disallowTypes(disallowedTypes: List<ServiceType>) {
		interactor.disallowTypes(disallowedTypes)
	}

	override fun load(equipment: String) {
		this.contract.showProgress()
		interactor.load(this, equipment)
	}

	override fun onFinishLoad(items: List<ServiceListItem>) {
		this.contract.setItems(items)
		this.contract.hideProgress()
	}

	override fun selectServiceFromAdapter(service: ServiceListItem) {
		this.contract.selectServiceFromAdapter(service)
	}
}
