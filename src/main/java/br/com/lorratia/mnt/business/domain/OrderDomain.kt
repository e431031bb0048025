/*
 * Mediates between an order screen, reached through OrderContract, and OrderInteractor. cancel,
 * finish and save show progress before they call the interactor with this domain. Answers come
 * back through the after, error, conflict and related-request callbacks, and each of these hides
 * progress and forwards to the contract. Favorites, nextLocal, picture deletion and answer
 * clearing pass straight through without touching progress.
 */
package br.com.lorratia.mnt.business.domain

import android.content.Context

import br.com.lorratia.mnt.business.contract.IOrderDomain
import br.com.lorratia.mnt.business.contract.IOrderInteractor
import br.com.lorratia.mnt.business.interactor.OrderInteractor
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.ui.contract.composer.OrderContract

internal class OrderDomain(private val contract: OrderContract) : IOrderDomain {

	/**
	 * Typed as the interface, so only this initializer names the concrete OrderInteractor.
	 */
	private val interactor : IOrderInteractor = OrderInteractor()

	// The contract is implemented by the hosting screen, which is a Context.
	override val context: Context
		get() = contract as Context

	override fun isFavorite(plan: String, order: String): Boolean {
		return interactor.isFavorite(this, plan, order)
	}

	override fun toggleFavorite(plan: String, order: String) {
		interactor.toggleFavorite(this, plan, order)
	}

	/**
	 * Shows progress before delegating; the matching hide comes from whichever callback answers,
	 * such as afterCancel or cancellationError.
	 */
	override fun cancel(plan: String, order: String, reason: String?, force: Boolean) {
		this.contract.showProgress()
		interactor.cancel(this, plan, order, reason, force)
	}

	override fun finish(
		memory: ServiceOrderInMemoryVO,
		realStartDate: DateTimeHolder?,
		realEndDate: DateTimeHolder?,
		realInitialStopDate: DateTimeHolder?,
		realFinalStopDate: DateTimeHolder?,
		observation: String?, fault: String?,
		force: Boolean
	) {
		this.contract.showProgress()
		interactor.finish(this, memory, realStartDate, realEndDate, realInitialStopDate, realFinalStopDate, observation, fault, force)
	}

	/**
	 * Forwards the result before hiding progress, so the contract handles afterCancel while the
	 * indicator is still up.
	 */
	override fun afterCancel(didCancelOnline: Boolean) {
		this.contract.afterCancel(didCancelOnline)
		this.contract.hideProgress()
	}

	override fun afterFinish(didFinishOnline: Boolean) {
		this.contract.afterFinish(didFinishOnline)
		this.contract.hideProgress()
	}

	override fun save(memory: ServiceOrderInMemoryVO, isLocal: Boolean, force: Boolean) {
		this.contract.showProgress()
		interactor.save(this, memory, isLocal, force)
	}

	/**
	 * Hides progress before reporting, unlike the after callbacks, which forward first; a null
	 * error is passed on as it is.
	 */
	override fun sendError(error: String?) {
		this.contract.hideProgress()
		this.contract.error(error)
	}

	override fun afterSave(didSaveOnline: Boolean, isUpdate: Boolean) {
		this.contract.afterSave(didSaveOnline, isUpdate)
		this.contract.hideProgress()
	}

	/**
	 * The MntError argument is not forwarded; the contract is only asked whether to retry the
	 * cancellation.
	 */
	override fun cancellationError(error: MntError) {
		this.contract.hideProgress()
		this.contract.maybeRetryCancel()
	}

	override fun finalizationError(error: MntError) {
		this.contract.hideProgress()
		this.contract.maybeRetryFinish()
	}

	override fun saveError(err: MntError) {
		this.contract.hideProgress()
		this.contract.maybeRetrySave()
	}

	/**
	 * Hides progress and then passes the whole MntConflictException to maybeKeep.
	 */
	override fun resolveConflict(err: MntConflictException) {
		this.contract.hideProgress()
		this.contract.maybeKeep(err)
	}

	/**
	 * Returns the interactor's value synchronously and shows no progress.
	 */
	override fun nextLocal(): String {
		return interactor.nextLocal(this)
	}

	override fun deleteOrderPictures(code: String) {
		this.interactor.deleteOrderPictures(code)
	}

	override fun clearLocalAnswers(order: String, plan: String) {
		this.interactor.clearLocalAnswers(order, plan)
	}

	/**
	 * Leaves progress as it is and hands after to the contract unchanged.
	 */
	override fun showDialog(title: String, message: String, after: () -> Unit) {
		this.contract.showDialog(title, message, after)
	}

	/**
	 * Hides progress first, so the question appears with no indicator over it.
	 */
	override fun showFinishRelatedRequestQuestion(didFinishOnline: Boolean, requestLocalId: String, orderFinishDate: DateTimeHolder) {
		this.contract.hideProgress()
		this.contract.showFinishRelatedRequestQuestion(didFinishOnline, requestLocalId, orderFinishDate)
	}
}
