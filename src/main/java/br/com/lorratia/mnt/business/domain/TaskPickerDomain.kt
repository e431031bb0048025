/*
 * Links a task picker screen to TaskPickerInteractor. load shows progress and passes the optional
 * map along with this domain, and onFinishLoad sets the PairHolder items and hides progress.
 * Adapter selections go to the contract.
 */
package br.com.lorratia.mnt.business.domain

import br.com.lorratia.mnt.business.contract.ITaskPickerDomain
import br.com.lorratia.mnt.business.contract.ITaskPickerInteractor
import br.com.lorratia.mnt.business.interactor.TaskPickerInteractor
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.ui.contract.composer.TaskPickerContract

import java.util.HashMap

internal class TaskPickerDomain(private val contract: TaskPickerContract) : ITaskPickerDomain {

	/**
	 * Typed as ITaskPickerInteractor, so only this initializer depends on the concrete class.
	 */
	private val interactor : ITaskPickerInteractor = TaskPickerInteractor()

	override fun load(map: HashMap<String, String>?) {
		this.contract.showProgress()
		interactor.load(this, map)
	}

	override fun onFinishLoad(items: List<PairHolder>) {
		this.contract.setItems(items)
		this.contract.hideProgress()
	}

	override fun selectTaskFromAdapter(task: PairHolder) {
		this.contract.selectTaskFromAdapter(task)
	}
}
