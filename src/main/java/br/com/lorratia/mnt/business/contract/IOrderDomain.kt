/*
 * Defines the callbacks that an order screen's domain layer exposes around service orders. The
 * requests cancel, finish and save each have a completion callback that carries whether the action
 * went through online. They also have an error callback that takes an MntError, and
 * resolveConflict handles an MntConflictException. The other members cover favorites, local code
 * generation, cleanup of local pictures and answers, and dialogs routed back to the screen.
 */
package br.com.lorratia.mnt.business.contract

import android.content.Context

import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO

internal interface IOrderDomain {
	val context: Context

	fun isFavorite(plan: String, order: String): Boolean

	fun toggleFavorite(plan: String, order: String)

	fun cancel(plan: String, order: String, reason: String?, force: Boolean)

	fun finish(memory: ServiceOrderInMemoryVO, realStartDate: DateTimeHolder?, realEndDate: DateTimeHolder?, realInitialStopDate: DateTimeHolder?, realFinalStopDate: DateTimeHolder?, observation: String?, fault: String?, force: Boolean)

	fun afterCancel(didCancelOnline: Boolean)

	fun afterFinish(didFinishOnline: Boolean)

	fun save(memory: ServiceOrderInMemoryVO, isLocal: Boolean, force: Boolean)

	fun sendError(error: String?)

	fun cancellationError(error: MntError)

	fun finalizationError(error: MntError)

	fun afterSave(didSaveOnline: Boolean, isUpdate: Boolean)

	fun saveError(err: MntError)

	fun resolveConflict(err: MntConflictException)

	fun nextLocal(): String

	fun deleteOrderPictures(code: String)

	fun clearLocalAnswers(order: String, plan: String)

	fun showDialog(title: String, message: String, after: () -> Unit)

	fun showFinishRelatedRequestQuestion(didFinishOnline: Boolean, requestLocalId: String, orderFinishDate: DateTimeHolder)
}
