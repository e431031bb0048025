/*
 * Wraps a ServiceOrder and loads its equipment, location, cost center, service and checklist state
 * on demand. Each property is lazy, so on first read it opens the default Realm and runs the
 * matching specification for the order. It then copies any Realm object out as unmanaged, and use
 * closes the Realm, so later reads return the cached value.
 */
package br.com.lorratia.mnt.repositories.service.order.composed.models

import br.com.lorratia.mnt.repositories.service.order.specifications.OrderCostCenter
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderEquipment
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderHasIncompleteChecklist
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderLocation
import br.com.lorratia.mnt.repositories.service.order.specifications.OrderService
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.sync.model.ServiceOrder

import io.realm.Realm

import kotlin.io.use

data class ServiceOrderVO constructor(
        val order: ServiceOrder,
        var currentTask: String = ""
) {

    val equipment: Equipment? by lazy {
        Realm.getDefaultInstance().use {
            OrderEquipment(order).fetchResult(it)?.let(it::copyFromRealm)
        }
    }

    val location: Location? by lazy {
        Realm.getDefaultInstance().use {
            OrderLocation(order).fetchResult(it)?.let(it::copyFromRealm)
        }
    }

    /**
     * A missing equipment or location gives null, but a missing cost center is not allowed: the !!
     * throws on null at first read.
     */
    val costCenter: CostCenter by lazy {
        Realm.getDefaultInstance().use {
            val center = OrderCostCenter(order).fetchResult(it)
            it.copyFromRealm(center!!)
        }
    }

    val service: Service by lazy {
        Realm.getDefaultInstance().use {
            val service = it.copyFromRealm(OrderService(order).fetchResult(it))
            service!!
        }
    }

    /**
     * The specification already gives a plain Boolean, so there is nothing to copy and it is
     * returned as is.
     */
    val hasIncompleteChecklist: Boolean by lazy {
        Realm.getDefaultInstance().use {
            OrderHasIncompleteChecklist(order).fetchResult(it)
        }
    }
}
