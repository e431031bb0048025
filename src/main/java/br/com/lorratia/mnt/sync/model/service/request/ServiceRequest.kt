package br.com.lorratia.mnt.sync.model.service.request

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * A service request. localId identifies it on this device; serviceRequest is the server code and
 * stays null until the creation is synchronized. situation is "A" in analysis, "D" distributed,
 * "E" awaiting feedback, "F" finished or "R" removed.
 */
open class ServiceRequest : RealmObject() {
    @PrimaryKey
    lateinit var localId: String
    var serviceRequest: String? = null
    lateinit var requesterCode: String
    lateinit var requesterName: String
    var telephoneExtension: String? = null
    var costCenter: String? = null
    /**
     * Equipment code, or the location code when location is true.
     */
    var equipment: String? = null
    var location: Boolean? = null
    var serviceType: String? = null
    lateinit var description: String
    lateinit var dateTime: Date
    var counter: Int? = null
    var secondCounter: Int? = null
    lateinit var situation: String
    var executor: String? = null
    var executorName: String? = null
    var priority: Int? = null
    // Filled when the request is finished
    var duration: String? = null
    var solution: String? = null
    var finish: Date? = null
    var needFeedback: Int? = null
    var needDescription: String? = null
    var onTimeService: Int? = null
    var onTimeDescription: String? = null

    // Local changes still waiting to be sent to the server
    var isAwaitingCreationSync: Boolean = false
    var isAwaitingCreationEditSync: Boolean = false
    var isAwaitingDistributeSync: Boolean = false
    var isAwaitingDistributeEditSync: Boolean = false
    var isAwaitingFinishSync: Boolean = false
    var isAwaitingDeleteSync: Boolean = false
    var isAwaitingFeedbackSync: Boolean = false

    fun assignLocalId() {
        localId = UUID.randomUUID().toString()
    }
}
