package br.com.lorratia.mnt.sync.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * An input of an order: labor "M", product "P", third part "T", speciality "E" or tool "F". The
 * leading parameters are passed by position, in this order; the others by name.
 */
open class Input(
    var sequence: String? = null,
    var keyTask: String? = null,
    var keyCode: String? = null,
    var taskSequence: String? = null,
    /**
     * Pending operation; "NONE" when nothing is waiting to be sent.
     */
    var operation: String = "NONE",
    var order: String? = null,
    var plan: String? = null,
    var code: String? = null,
    var task: String? = null,
    var type: String? = null,
    var note: String? = null,
    var amount: Double? = null,
    var isDone: Boolean = false,
    var startDate: String? = null,
    var endDate: String? = null,
    var percent: Float = 0f,
    var useCalendar: Boolean? = null,
    var resourceAmount: Int? = null,
    var quotation: Double = 0.0,
    var warehouse: String? = null,
    var warehouseRequest: String? = null,
    var warehouseItem: String? = null,
    var lot: String? = null,
    var sublot: String? = null,
    var unity: String? = null,
    var destiny: String? = null,
    var location: String? = null,
    var serialNumber: String? = null,
    var scNum: String? = null,
    var scItem: String? = null,
    var saNum: String? = null,
    var saItem: String? = null,
    var store: String? = null,
    /**
     * Set on inputs received from the server; unlocked ones are replaced on the next sync.
     */
    var isSyncLocked: Boolean = false
) : RealmObject() {

    var occurrences: RealmList<Occurrence> = RealmList()
}
