/*
 * Groups the values of one input row in a plain mutable data class. Task and item are held as
 * pairs, start and end times are optional, and occurrences is a mutable list. Beyond data class
 * equality and copying, it has no behavior.
 */
package br.com.lorratia.mnt.business.model

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder

data class VisibleInput(
    var task: PairHolder,
    var item: PairHolder,
    var type: Char,
    var isDone: Boolean,
    var unity: String?,
    var amount: Double,
    var startDate: DateTimeHolder?,
    var endDate: DateTimeHolder?,
    var guid: String?,
    var sequence: String?,
    var percent: Float?,
    var occurrences: MutableList<OccurrenceHolder>,
    var useCalendar: Boolean?,
    var store: String?,
    var scNum: String?,
    var scItem: String?
)
