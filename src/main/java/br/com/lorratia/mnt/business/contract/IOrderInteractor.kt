/*
 * Does the work behind IOrderDomain's requests. Methods that take a domain receive the
 * IOrderDomain whose callbacks pair with them, while deleteOrderPictures and clearLocalAnswers
 * take none. isFavorite and nextLocal return their results directly.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO

internal interface IOrderInteractor {
	fun isFavorite(domain: IOrderDomain, plan: String, order: String): Boolean

	fun toggleFavorite(domain: IOrderDomain, plan: String, order: String)

	fun cancel(domain: IOrderDomain, plan: String, order: String, reason: String?, force: Boolean)

	fun finish(domain: IOrderDomain, memory: ServiceOrderInMemoryVO, realStartDate: DateTimeHolder?, realEndDate: DateTimeHolder?, realInitialStopDate: DateTimeHolder?, realFinalStopDate: DateTimeHolder?, observation: String?, fault: String?, force: Boolean)

	fun save(domain: IOrderDomain, memory: ServiceOrderInMemoryVO, isLocal: Boolean, force: Boolean)

	fun nextLocal(domain: IOrderDomain): String

	fun deleteOrderPictures(code: String)

	fun clearLocalAnswers(order: String, plan: String)
}
