/*
 * Links a warehouse picker screen to WarehousePickerInteractor. load shows progress and passes the
 * optional product with this domain, and onFinishLoad sets the Warehouse items and then hides
 * progress. Adapter selections are relayed to the contract.
 */
package br.com.lorratia.mnt.business.domain

import br.com.lorratia.mnt.business.contract.IWarehousePickerDomain
import br.com.lorratia.mnt.business.contract.IWarehousePickerInteractor
import br.com.lorratia.mnt.business.interactor.WarehousePickerInteractor
import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.ui.contract.composer.WarehousePickerContract

internal class WarehousePickerDomain(private val contract: WarehousePickerContract) :
	IWarehousePickerDomain {

	private val interactor : IWarehousePickerInteractor = WarehousePickerInteractor()

	override fun load(product: String?) {
		this.contract.showProgress()
		// A null product is passed to the interactor unchanged.
		interactor.load(this, product)
	}

	override fun onFinishLoad(items: List<Warehouse>) {
		this.contract.setItems(items)
		this.contract.hideProgress()
	}

	override fun selectWarehouseFromAdapter(warehouse: Warehouse) {
		this.contract.selectWarehouseFromAdapter(warehouse)
	}
}
