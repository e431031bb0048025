/*
 * Registers the app's data repositories with the Koin dependency injection container, so other
 * code can obtain them by type instead of constructing them. Each entry calls a no-argument
 * constructor, so no repository depends on another and the order of entries does not matter.
 */
package br.com.lorratia.mnt.base.di

import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.repositories.equipment.LocationRepository
import br.com.lorratia.mnt.repositories.executor.ExecutorRepository
import br.com.lorratia.mnt.repositories.fault.FaultRepository
import br.com.lorratia.mnt.repositories.filters.order.OrderFilterRepository
import br.com.lorratia.mnt.repositories.filters.request.RequestFilterRepository
import br.com.lorratia.mnt.repositories.occurrence.OccurrenceTypeRepository
import br.com.lorratia.mnt.repositories.product.ProductRepository
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.repositories.service.order.ServiceOrdersRepository
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.repositories.service.type.ServiceTypeRepository
import br.com.lorratia.mnt.repositories.speciality.SpecialityRepository
import br.com.lorratia.mnt.repositories.stage.StageRepository
import br.com.lorratia.mnt.repositories.thirdpart.ThirdPartRepository
import br.com.lorratia.mnt.repositories.tool.ToolRepository
import br.com.lorratia.mnt.repositories.work.center.WorkCenterRepository
import br.com.lorratia.mnt.repositories.worker.WorkerRepository

import org.koin.dsl.module.module

/**
 * Nothing here takes effect until this module is loaded into Koin, usually through startKoin.
 */
val repositoryModule = module {
    // Each single gives one shared instance per container, built when first requested and then
    // reused, so all consumers see any state it holds.
    single { ServiceTypeRepository() }
    single { ServiceRequestsRepository() }
    single { ExecutorRepository() }
    single { CostCenterRepository() }
    single { WorkCenterRepository() }
    single { RequestOrderRepository() }
    single { ServiceOrdersRepository() }
    single { EquipmentRepository() }
    single { LocationRepository() }
    single { FaultRepository() }
    single { ProductRepository() }
    single { ThirdPartRepository() }
    single { ToolRepository() }
    single { WorkerRepository() }
    single { SpecialityRepository() }
    single { StageRepository() }
    single { RequestFilterRepository() }
    single { OrderFilterRepository() }
    // If a repository's constructor gains parameters, each must be obtainable from Koin through a
    // definition in a loaded module.
    single { OccurrenceTypeRepository() }
}
