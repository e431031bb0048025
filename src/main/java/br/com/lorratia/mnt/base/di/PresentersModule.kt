/*
 * Registers a Koin module that maps each screen's presenter contract to the presenter
 * implementation that builds it. Every constructor argument is filled by get(), which looks up a
 * definition of the parameter's type in the Koin container when the presenter is first requested,
 * not when the module loads. Most presenters are tied to a named scope, so one instance is shared
 * while that scope is open. MainPresenter is the one single definition.
 */
package br.com.lorratia.mnt.base.di

import br.com.lorratia.mnt.ui.main.MainContract
import br.com.lorratia.mnt.ui.main.MainPresenter
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.OrdersPresenter
import br.com.lorratia.mnt.ui.main.service.requests.RequestsContract
import br.com.lorratia.mnt.ui.main.service.requests.RequestsPresenter
import br.com.lorratia.mnt.ui.service.order.create.CreateOrderContract
import br.com.lorratia.mnt.ui.service.order.create.CreateOrderPresenter
import br.com.lorratia.mnt.ui.service.order.finalization.FinalizationContract
import br.com.lorratia.mnt.ui.service.order.finalization.FinalizationPresenter
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesContract
import br.com.lorratia.mnt.ui.service.order.occurrences.list.OccurrencesPresenter
import br.com.lorratia.mnt.ui.service.order.occurrences.manage.ManageOccurrenceContract
import br.com.lorratia.mnt.ui.service.order.occurrences.manage.ManageOccurrencePresenter
import br.com.lorratia.mnt.ui.service.request.create.RequestCreateContract
import br.com.lorratia.mnt.ui.service.request.create.RequestCreatePresenter
import br.com.lorratia.mnt.ui.service.request.distribute.DistributeContract
import br.com.lorratia.mnt.ui.service.request.distribute.DistributePresenter
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishContract
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishPresenter
import br.com.lorratia.mnt.ui.service.request.order.RequestOrderContract
import br.com.lorratia.mnt.ui.service.request.order.RequestOrderPresenter
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract
import br.com.lorratia.mnt.ui.service.request.view.RequestViewPresenter
import br.com.lorratia.mnt.ui.splash.SplashScreenContract
import br.com.lorratia.mnt.ui.splash.SplashScreenPresenter
import org.koin.dsl.module.module

/**
 * The order of the definitions does not matter, because lookups happen lazily. Any dependency that
 * no loaded module provides fails only when the presenter that needs it is created.
 */
val presentersModule = module {

    // The string names the scope. Code that asks for this presenter must use a scope with the same
    // name. Otherwise Koin cannot resolve the definition, and an instance held in a closed scope
    // is not reused.
    scope<RequestCreateContract.Presenter>("REQUEST_CREATE_SCREEN") {
        RequestCreatePresenter(
                requestsRepository = get()
        )
    }

    // A single definition is created once and kept for as long as the module is loaded. The main
    // screen therefore keeps one presenter, and any state it holds, across every request for it.
    single<MainContract.Presenter> {
        MainPresenter(
                appPreferences = get(),
                deviceInfo = get(),
                orderRepository = get()
        )
    }

    scope<RequestFinishContract.Presenter>("REQUEST_FINISH_SCREEN") {
        RequestFinishPresenter(
                requestsRepository = get()
        )
    }

    scope<DistributeContract.Presenter>("REQUEST_DISTRIBUTE_SCREEN") {
        DistributePresenter(
                requestRepository = get(),
                serviceTypeRepository = get()
        )
    }

    scope<RequestViewContract.Presenter>("REQUEST_VIEW_SCREEN") {
        RequestViewPresenter(
                requestRepository = get(),
                serviceOrderRepository = get()
        )
    }

    scope<RequestOrderContract.Presenter>("REQUEST_ORDERS_SCREEN") {
        // This presenter takes the most dependencies in the module. It gets the JSON serializer
        // and the web service API directly, as well as several repositories.
        RequestOrderPresenter(
                gson                 = get(),
                webServiceAPI        = get(),
                requestRepository    = get(),
                requestOrdersRepository = get(),
                ordersRepository     = get(),
                equipmentRepository  = get(),
                locationRepository   = get()
        )
    }

    scope<OrdersContract.Presenter>("ORDERS_LIST_SCREEN") {
        OrdersPresenter(
                ordersRepository = get(),
                filterRepo = get()
        )
    }

    scope<RequestsContract.Presenter>("REQUEST_LIST_SCREEN") {
        RequestsPresenter(
                repository = get(),
                filterRepo = get()
        )
    }

    scope<SplashScreenContract.Presenter>("SPLASH_SCREEN") {
        SplashScreenPresenter(
                context     = get(),
                preferences = get()
        )
    }

    scope<CreateOrderContract.Presenter>("CREATE_ORDER_SCREEN") {
        // The presenters from here to the end of the module take no constructor arguments. Only
        // the scope name controls how long each instance lives.
        CreateOrderPresenter()
    }

    scope<FinalizationContract.Presenter>("FINALIZATION_ORDER_SCREEN") {
        FinalizationPresenter()
    }

    scope<OccurrencesContract.Presenter>("OCCURRENCES_SCREEN") {
        OccurrencesPresenter()
    }

    scope<ManageOccurrenceContract.Presenter>("CREATE_OCCURRENCE_SCREEN") {
        ManageOccurrencePresenter()
    }
}
