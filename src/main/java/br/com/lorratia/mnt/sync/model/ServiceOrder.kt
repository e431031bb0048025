/*
 * Realm-persisted record of a service order, holding its codes and dates as strings plus local
 * sync flags. The order's own code and plan are required fields, and its OrderCounter entries live
 * in a RealmList. ServiceOrderKt replaces that list through setCounters and reads most of these
 * fields when building a RequestOrder.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.Required

open class ServiceOrder : RealmObject() {

    @Required
    lateinit var code: String
    @Required
    lateinit var plan: String
    lateinit var equipment: String
    lateinit var service: String
    var counters = RealmList<OrderCounter>()
    lateinit var type: String
    @Index
    lateinit var expectedInitialDate: String
    @Index
    lateinit var expectedFinalDate: String
    @Index
    var realInitialDate: String? = null
    @Index
    var realFinalDate: String? = null
    lateinit var sequence: String
    var fault: String? = null
    lateinit var observation: String
    var reason: String? = null
    var bookmark: Boolean = false
    var isLocal: Boolean = false
    var isDeleteAfterSync: Boolean = false
    var isOwner: Boolean = false
    var localState: String? = null
    var cancellationReason: String? = null
    var finalizationObservation: String? = null
    var serviceRequest: String? = null
    var costCenter: String? = null
    var workCenter: String? = null
    var estimatedStopInitialDate: String? = null
    var estimatedStopFinalDate: String? = null
    var realStopInitialDate: String? = null
    var realStopFinalDate: String? = null
    var location: Boolean? = false

}
