/*
 * Declares the order-list operations, each taking the IOrderListDomain as its first argument so an
 * implementation can act on or report back through it.
 */
package br.com.lorratia.mnt.ui.main.service.orders.contracts

import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Task

interface IOrderListInteractor {

    fun startTask(domain: IOrderListDomain, model: ServiceOrderVO)

    /**
     * Mirrors the domain's getUniqueTasks signature, with the domain passed in.
     */
    fun getTasks(domain: IOrderListDomain, model: ServiceOrderVO): List<Task>

    fun syncInput(domain: IOrderListDomain, input: Input)

    fun deleteOrder(domain: IOrderListDomain, model: ServiceOrderVO)

    fun updateInput(domain: IOrderListDomain, input: Input)

    fun getInputInProgress(domain: IOrderListDomain, model: ServiceOrderVO): Input

    fun revertFinalization(domain: IOrderListDomain, model: ServiceOrderVO)
    fun revertCancellation(domain: IOrderListDomain, model: ServiceOrderVO)
}
