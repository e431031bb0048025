/*
 * Copies a ServiceOrder into a new RequestOrder and replaces its counter list. asRequestOrder
 * looks up the service, cost center, work center and equipment or location by code in the given
 * Realm. It prefers the order's own codes and falls back to the optional requestOrder.
 */
@file:JvmName("ServiceOrderKt")

package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter

import io.realm.Realm
import io.realm.RealmList

/**
 * Wraps the given list in a fresh RealmList and assigns it, so earlier counters are replaced
 * rather than appended to.
 */
fun ServiceOrder.setCounters(counters: List<OrderCounter>) {
    RealmList<OrderCounter>().apply {
        this.addAll(counters)
    }.also {
        this@setCounters.counters = it
    }
}

fun ServiceOrder.asRequestOrder(realm: Realm, requestOrder: RequestOrder? = null): RequestOrder {
    val equipment = realm.where(Equipment::class.java)
            .equalTo("code", requestOrder?.equipmentCode)
            .findFirst()
    val location = realm.where(Location::class.java)
            .equalTo("code",requestOrder?.equipmentCode)
            .findFirst()
    // Throws if no Service matches the order's service code; the cost center found below must
    // likewise exist.
    val service = realm.where(Service::class.java)
            .equalTo("code", this.service)
            .findFirst()!!
    val costCenter = realm.where(CostCenter::class.java)
            .equalTo("code", this.costCenter ?: requestOrder?.costCenterCode)
            .findFirst()
    // The order's own code wins: with workCenter "A" and requestOrder "B", only "A" is queried; if
    // both are null no query runs and workCenterCode stays null.
    val workCenter = (this.workCenter ?: requestOrder?.workCenterCode)?.let {
        realm.where(WorkCenter::class.java)
                .equalTo("workCenter", it)
                .findFirst()
    }

    return RequestOrder().also {
        it.orderCode = this.code
        it.serviceRequest = this.serviceRequest ?: requestOrder?.serviceRequest!!
        it.startDateTime = Transformer.fromProtheusDate(this.expectedInitialDate)
        it.endDateTime = Transformer.fromProtheusDate(this.expectedFinalDate)
        it.observation = this.observation
        it.plan = this.plan
        it.sequence = this.sequence
        it.type = this.type
        this.localState?.let { state ->
            it.situation = state
        }
        // situation keeps RequestOrder's default when localState is null, and finished is true
        // only for state "F".
        it.finished = this.localState == "F"
        it.serviceCode = service.code
        it.serviceName = service.name
        equipment?.let { found ->
            it.equipmentCode = found.code
            it.equipmentName = found.name
        }
        // A location with the same code overrides the equipment data
        location?.let { found ->
            it.equipmentCode = found.code
            it.equipmentName = found.name
        }
        it.costCenterCode = costCenter!!.code
        it.costCenterName = costCenter.name
        it.workCenterCode = workCenter?.workCenter
    }
}
