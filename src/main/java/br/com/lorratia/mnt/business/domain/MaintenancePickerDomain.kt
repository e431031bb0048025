/*
 * Links a maintenance picker screen to MaintenancePickerInteractor. load shows progress and passes
 * this domain, the equipment and the service to the interactor. onFinishLoad fills the contract's
 * list and then hides progress, so the indicator stays up until results arrive. Adapter selections
 * go straight to the contract.
 */
package br.com.lorratia.mnt.business.domain

import br.com.lorratia.mnt.business.contract.IMaintenancePickerDomain
import br.com.lorratia.mnt.business.interactor.MaintenancePickerInteractor
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.ui.contract.composer.MaintenancePickerContract

internal class MaintenancePickerDomain(private val contract: MaintenancePickerContract) : IMaintenancePickerDomain {

	private val interactor = MaintenancePickerInteractor()

	override fun load(equipment: String, service: String) {
		this.contract.showProgress()
		interactor.load(this, equipment, service)
	}

	/**
	 * Sets the items before hiding progress, so the list is already in place when the indicator
	 * goes away.
	 */
	override fun onFinishLoad(items: List<MaintenanceSequencePair>) {
		this.contract.setItems(items)
		this.contract.hideProgress()
	}

	override fun selectMaintenanceFromAdapter(maintenance: MaintenanceSequencePair) {
		this.contract.selectMaintenanceFromAdapter(maintenance)
	}
}
