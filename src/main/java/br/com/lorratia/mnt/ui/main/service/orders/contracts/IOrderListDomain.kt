package br.com.lorratia.mnt.ui.main.service.orders.contracts

import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.Task

/**
 * Contrato para programa de listagem de ordens de serviços
 */
interface IOrderListDomain {
    /**
     * Período de consulta
     */
    val timeRange: TimeRange

    /**
     * Tratamento do sucesso da sincronização da entrada
     */
    fun onSyncInputSuccess(message: String, input: Input)

    /**
     * Tratamento da falha da sincronização da entrada
     */
    fun onSyncInputFailure(error: MntError, input: Input)

    /**
     * Inicia uma tarefa (continua uma pausada ou a inicia pela primeira vez)
     */
    fun startTask(model: ServiceOrderVO)

    /**
     * Pegar as tarefas de uma ordem atualizadas
     */
    fun getUniqueTasks(model: ServiceOrderVO):  List<Task>

    /**
     * Sincroniza a entrada conforme ação solicitada
     */
    fun syncInput(input: Input)

    /**
     * Exclui a ordem de serviço
     */
    fun delete(model: ServiceOrderVO)

    /**
     * Atualiza a entrada
     */
    fun updateInput(input: Input)

    /**
     * Retorna a entrada ativa da OS
     */
    fun getInputInProgress(model: ServiceOrderVO): Input

    /**
     * These undo an order's finalization or cancellation. Like the other actions in this contract,
     * they take the composed ServiceOrderVO rather than a raw ServiceOrder.
     */
    fun revertFinalization(model: ServiceOrderVO)
    fun revertCancellation(model: ServiceOrderVO)
}
