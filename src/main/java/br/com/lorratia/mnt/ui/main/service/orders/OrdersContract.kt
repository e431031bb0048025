package br.com.lorratia.mnt.ui.main.service.orders

import br.com.lorratia.mnt.base.mvp.BasePresenter
import br.com.lorratia.mnt.base.mvp.BaseView
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.model.filters.OrderFilter
import br.com.lorratia.mnt.business.model.filters.OrderFilterOrderBy
import br.com.lorratia.mnt.business.model.filters.OrderOpeningDateType
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.sync.model.ServiceOrder

import io.reactivex.Observable

import java.util.Calendar

/**
 * Contracts para a view de listagem de ordens gerais (hoje, semana, mês, todas)
 */
interface OrdersContract {

    /**
     * Presenter and View are bound to each other through BasePresenter<View> and
     * BaseView<Presenter>. In the *Change methods, a checked or marked flag of true adds the value
     * to the filter and false removes it. The filter dates in onFilterByTimeChange default to
     * null, so callers that pass only a fixed period may omit them. Each dynamic filter (service,
     * cost center, location, equipment) has a Change method that takes one item and a Clear method
     * that empties it. onFilterClearAll resets every filter at once. onFilterByX entry points and
     * View.showFilterByX screens come in matching pairs by name.
     */
    interface Presenter : BasePresenter<View> {
        /**
         * This is the start of the lifecycle and takes the View explicitly. Its counterpart is
         * onDestroy.
         */
        fun onStart(view: View)
        /**
         * This ends the lifecycle and takes no arguments.
         */
        fun onDestroy()

        /**
         * Inicia recuperação de ordens de serviço conforme a pesquisa por texto
         */
        fun search(queryObserver: Observable<CharSequence>)

        /**
         * Criação de nova OS
         */
        fun onCreateOrder()

        /**
         * Uma OS é favoritada
         *
         * @param order OS favoritada
         * @param isFavorite Valor "vindo" do RB, não necessariamento indica que a OS está favoritada ou não fora após a ação
         */
        fun favoriteOrder(order: ServiceOrder, isFavorite: Boolean)

        /**
         * O filtro de ordens é iniciado pelo usuário (normalmente com a abertura da view se filtros)
         */
        fun onReadyForFilters()

        /**
         * O filtro estático de prazo/data e o quantitativo deve ser manipulado agora
         */
        fun onFilterByTime()

        /**
         * O filtro estático de tipo de ordem de serviço e o quantitativo deve ser manipulado agora
         */
        fun onFilterByType()

        /**
         * O filtro estático de tipo de serviço e o quantitativo deve ser manipulado agora
         */
        fun onFilterByTypeOfServices()

        /**
         * O filtro de serviços (dinâmico) deve ser manipulado agora
         */
        fun onFilterByService()

        /**
         * O filtro de equipamentos (dinâmico) deve ser manipulado agora
         */
        fun onFilterByEquipment()

        /**
         * O filtro de localização (dinâmico) deve ser manipulado agora
         */
        fun onFilterByLocation()

        /**
         * O filtro de centro de custo (dinâmico) deve ser manipulado agora
         */
        fun onFilterByCostCenter()

        /**
         * Manipulação do filtro por data/tempo (início imediato)
         *
         * @param time Valor novo do filtro
         * @param checked Flag de seleção (marcar desmarcar)
         * @param startDate
         * @param endDate
         */
        fun onFilterByTimeChange(time: OrderOpeningDateType, checked: Boolean,
                                 startDate: Calendar? = null, endDate: Calendar? = null)

        /**
         * Manipulação do filtro por tipo de ordem (início imediato)
         *
         * @param type Valor novo do tipo
         * @param checked Flag de seleção (marcar desmarcar)
         */
        fun onFilterByTypeChange(type: String, checked: Boolean)

        /**
         * Manipulação do filtro por tipo de serviço (início imediato)
         *
         * @param type ID do novo tipo de serviço
         * @param checked Flag de seleção (marcar desmarcar)
         */
        fun onFilterByTypeOfServicesChange(type: String, checked: Boolean)

        /**
         * Manipulação do filtro por atrasadas
         *
         * @param checked Novo valor booleano
         */
        fun onFilterDelayedChange(checked: Boolean)

        /**
         * Manipulação do filtro por serviços
         *
         * @param service Novo valor do serviço
         * @param marked Flag de seleção de card (marcar/desmarcar)
         */
        fun onServiceFilterChange(service: Service, marked: Boolean)

        /**
         * Limpa o filtro por serviço
         */
        fun onServiceFilterClear()

        /**
         * Manipulação do filtro por centro de custo
         *
         * @param costCenter Novo valor do serviço
         * @param marked Flag de seleção de card (marcar/desmarcar)
         */
        fun onCostCenterFilterChange(costCenter: CostCenter, marked: Boolean)

        /**
         * Manipulação do filtro por localização
         *
         * @param location Novo valor do localização
         * @param marked Flag de seleção de card (marcar/desmarcar)
         */
        fun onLocationFilterChange(location: Location, marked: Boolean)

        /**
         * Manipulação do filtro por equipamento
         *
         * @param equipment Novo valor do equipamento
         * @param marked Flag de seleção de card (marcar/desmarcar)
         */
        fun onEquipmentFilterChange(equipment: Equipment, marked: Boolean)

        /**
         * Limpa o filtro por centros de custo
         */
        fun onCostCenterFilterClear()

        /**
         * Limpa o filtro por localizações
         */
        fun onLocationFilterClear()

        /**
         * Limpa o filtro por equipamentos
         */
        fun onEquipmentFilterClear()

        /**
         * Atualização do tipo ordenação da pesquisa
         *
         * @param newOrder Novo valor
         */
        fun onFilterOrderByChange(newOrder: OrderFilterOrderBy)

        /**
         * Limpa todos os filtros aplicados
         */
        fun onFilterClearAll()

        /**
         * Atualização após o retorno de ordenação
         */
        fun onFilterOrderByClick()
    }

    /**
     * View que representa essa Activity
     */
    interface View : BaseView<Presenter> {

        /**
         * Exibe uma lista de OS
         *
         * @param range Intervalo de tempo para exibição
         * @param orders Lista de ordens
         */
        fun showOrders(range: TimeRange, orders: List<ServiceOrderVO>)

        /**
         * Esconde o botão de adicionar nova OS
         */
        fun hideAddOrderButton()

        /**
         * Demarcar a OS qual foi favoritada ou desfavoritada
         *
         * @param orderId OS afetada
         * @param isFavorite Valor booleano de favorito
         */
        fun showOrderFavorite(orderId: String, isFavorite: Boolean)

        /**
         * Exibe a tela de criação de OS
         */
        fun showCreateOrderScreen()

        /**
         * Exibe a tela para manipulação dos filtros de data/hora principais
         */
        fun showMainFilters()

        /**
         * Exibe o resultado da pesquisa por fitros (dados)
         */
        fun showFilterData(filter: OrderFilter)

        /**
         * Indica a quantidade de filtros já aplicados
         */
        fun showFilterCounter(filter: OrderFilter)

        /**
         * Exibe a tela de filtro por data
         */
        fun showFilterByTime()

        /**
         * Exibe a tela de filtro por tipo de ordem dinâmico
         */
        fun showFilterByType()

        /**
         * Exibe a tela de filtro por tipo de serviço dinâmico
         */
        fun showFilterByTypeOfServices()

        /**
         * Exibe a tela de filtro por serviços dinâmicos
         */
        fun showFilterByService()

        /**
         * Exibe a tela de filtro por equipamentos dinâmico
         */
        fun showFilterByEquipment()

        /**
         * Exibe a tela de filtro por localizações dinâmico
         */
        fun showFilterByLocation()

        /**
         * Exibe a tela de filtro por centros de custo dinâmico
         */
        fun showFilterByCostCenter()

        /**
         * Exibe a tela para tipo de ordenção de consulta
         */
        fun showFilterOrderBy()
    }
}
