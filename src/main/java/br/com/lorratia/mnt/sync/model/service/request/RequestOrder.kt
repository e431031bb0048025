package br.com.lorratia.mnt.sync.model.service.request

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * An order generated from a service request. equipmentCode and equipmentName hold the location
 * when location is true.
 */
open class RequestOrder : RealmObject() {
    @PrimaryKey
    lateinit var orderCode: String
    lateinit var plan: String
    lateinit var serviceRequest: String
    /**
     * Released ("L") unless set: ServiceOrder.asRequestOrder sets it only from a local state.
     */
    var situation: String = "L"
    lateinit var type: String
    lateinit var sequence: String
    lateinit var serviceCode: String
    lateinit var serviceName: String
    lateinit var equipmentCode: String
    lateinit var equipmentName: String
    var location: Boolean? = null
    lateinit var costCenterCode: String
    var costCenterName: String? = null
    var workCenterCode: String? = null
    lateinit var startDateTime: Date
    lateinit var endDateTime: Date
    var observation: String? = null
    var finished: Boolean = false
    var canceled: Boolean = false
    /**
     * Set on orders received from the server; unlocked ones are replaced on the next sync.
     */
    var isSyncLocked: Boolean = false
}
