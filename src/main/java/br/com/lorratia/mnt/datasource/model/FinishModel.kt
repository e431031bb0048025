/*
 * Mutable holder that needs a plan, a code and a counter list at construction, while dates,
 * observation, fault, counter hour, location flag and an in-memory order snapshot are optional and
 * start as null.
 */
package br.com.lorratia.mnt.datasource.model

import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.sync.model.OrderCounter

class FinishModel(
    var plan: String,
    var code: String,
    var counters: List<OrderCounter>
) {

    var startDate: String? = null
    var endDate: String? = null
    var observation: String? = null
    var fault: String? = null
    var counterHour: String? = null
    var isLocation: Boolean? = null
    var json: ServiceOrderInMemoryVO? = null

}
