/*
 * Declares the Koin module for app dependencies: one shared Realm configuration and DeviceInfo,
 * plus factories that build Realm instances and order and picture services. Views are passed in as
 * parameters at lookup time, while other constructor arguments are resolved by type through get().
 */
package br.com.lorratia.mnt.base.di

import br.com.lorratia.mnt.services.device.DeviceInfo
import br.com.lorratia.mnt.sync.synchronizer.photos.OrderPictureService
import br.com.lorratia.mnt.sync.synchronizer.photos.RequestPictureService
import br.com.lorratia.mnt.sync.synchronizer.photos.ServicePictureView
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListInteractor
import br.com.lorratia.mnt.ui.main.service.orders.contracts.OrdersPageView
import br.com.lorratia.mnt.ui.main.service.orders.page.OrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.page.OrderListInteractor
import io.realm.Realm
import io.realm.RealmConfiguration
import org.koin.dsl.module.module

/**
 * Init all application startup App DI
 */
val appModule = module {

    single {
        createRealmConfig()
    }

    single {
        DeviceInfo(get())
    }

    // Each injection opens a new Realm instance, so its holder must close it.
    factory {
        Realm.getDefaultInstance()
    }

    // The OrdersPageView must be supplied with parametersOf when resolving, or resolution fails.
    factory<IOrderListDomain> { (view : OrdersPageView) -> OrderListDomain(view, get()) }
    factory<IOrderListInteractor> { OrderListInteractor(get(), get()) }

    // get order picture service
    factory { (service : ServicePictureView) -> OrderPictureService(get(), service) }

    // get request picture service
    factory { (service : ServicePictureView) -> RequestPictureService(get(), get(), get(), service) }


}

/**
 * On a schema change, the stored Realm file is deleted instead of migrated, so local data is lost.
 */
fun createRealmConfig(): RealmConfiguration {
    return RealmConfiguration.Builder()
            .deleteRealmIfMigrationNeeded()
            .build()
}
