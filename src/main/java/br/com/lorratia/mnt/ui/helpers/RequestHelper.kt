/*
 * Maps request situation codes and numeric priorities to string and colour resource ids for
 * display. Priority 1 is high, 2 is normal, and any other value, including null, is treated as
 * low. A distributed request takes the colour of its priority, while every other situation has a
 * fixed colour.
 */
package br.com.lorratia.mnt.ui.helpers

import br.com.lorratia.mnt.R

object RequestHelper {

    const val SITUATION_IN_ANALYSIS = "A"
    const val SITUATION_DISTRIBUTED = "D"
    const val SITUATION_FEEDBACK = "E"
    const val SITUATION_FINISHED = "F"
    const val SITUATION_REMOVED = "R"

    const val PRIORITY_HIGH = 1
    const val PRIORITY_NORMAL = 2
    const val PRIORITY_LOW = 3

    /**
     * Lists priorities from low to high, each paired with its label resource, to serve as
     * selectable choices.
     */
    val priorityChoicesMap = listOf(
            Pair(3, getPriorityString(3)),
            Pair(2, getPriorityString(2)),
            Pair(1, getPriorityString(1))
    )

    fun getPriorityString(priority: Int?): Int {
        return when (priority) {
            1 -> R.string.request_priority_high
            2 -> R.string.request_priority_normal
            else -> R.string.request_priority_low
        }
    }

    fun getPriorityColor(priority: Int?): Int {
        return when (priority) {
            1 -> R.color.request_priority_high
            2 -> R.color.request_priority_normal
            else -> R.color.request_priority_low
        }
    }

    /**
     * Unknown codes fall back to the in-analysis label, as does SITUATION_IN_ANALYSIS itself.
     */
    fun getSituationString(situation: String): Int {
        return when  {
            situation == SITUATION_DISTRIBUTED -> R.string.request_distributed
            situation == SITUATION_FEEDBACK -> R.string.request_feedback
            situation == SITUATION_FINISHED -> R.string.request_finished
            situation == SITUATION_REMOVED -> R.string.request_removed
            else -> R.string.in_analysis
        }
    }

    /**
     * A null or unknown situation gets the in-analysis colour, and the priority is read only for
     * distributed requests.
     */
    fun getStatusColor(situation: String?, priority: Int?): Int {
        return when  {
            situation == SITUATION_DISTRIBUTED -> getPriorityColor(priority)
            situation == SITUATION_FEEDBACK -> R.color.request_feedback
            situation == SITUATION_FINISHED -> R.color.request_finished
            situation == SITUATION_REMOVED -> R.color.request_removed
            else -> R.color.request_in_analysis
        }
    }
}
