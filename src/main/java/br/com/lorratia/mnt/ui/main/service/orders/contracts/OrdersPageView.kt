package br.com.lorratia.mnt.ui.main.service.orders.contracts

import android.widget.ImageView

import androidx.annotation.StringRes

import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.core.MntViewInterface
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO

/**
 * Funcionalidade com contrato de programa
 */
interface OrdersPageView : MntViewInterface {

    /**
     * Indica período de consulta
     */
    val timeRange: TimeRange

    /**
     * Indica domínio do programa de managar dados
     */
    val domain: IOrderListDomain

    /**
     * Abre uma ordem a partir do adapter
     */
    fun openOrderFromAdapter(model: ServiceOrderVO, redirectToChecklist: Boolean)

    /**
     * Exibe uma mensagem de sucesso
     */
    fun showSyncInputSuccess(@StringRes message:Int)

    /**
     * Exibe uma mensagem de erro
     */
    fun showSyncInputFailure(error: MntError)

    /**
     * Fluxo de captura de foto de equipamento
     */
    fun takePhoto(equipmentCode: String, equipmentPhoto: ImageView)
}
