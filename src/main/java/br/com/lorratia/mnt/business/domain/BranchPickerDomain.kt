/*
 * Connects a branch picker screen to BranchPickerInteractor. load hands this domain to the
 * interactor, and onFinishLoad puts the FilialProtheus items on the BranchPickerContract. Unlike
 * the other picker domains, it neither shows nor hides progress.
 */
package br.com.lorratia.mnt.business.domain

import br.com.lorratia.mnt.api.model.FilialProtheus
import br.com.lorratia.mnt.business.contract.IBranchPickerDomain
import br.com.lorratia.mnt.business.interactor.BranchPickerInteractor
import br.com.lorratia.mnt.ui.contract.composer.BranchPickerContract

internal class BranchPickerDomain(private val contract: BranchPickerContract) : IBranchPickerDomain {

	val interactor = BranchPickerInteractor()

	override fun load() {
		interactor.load(this)
	}

	override fun onFinishLoad(items: List<FilialProtheus>) {
		this.contract.setItems(items)
	}
}
