// Stand-in for Wendy (com.levibostian.wendy): result of a task run, why a task was skipped, and an
// error recorded for a task.
package com.levibostian.wendy.types

enum class PendingTaskResult { SUCCESSFUL, FAILED }

enum class ReasonPendingTaskSkipped {
    /** The task has an error recorded that was not resolved yet. */
    UNRESOLVED_RECORDED_ERRORS,
    /** An earlier task of the same group is still pending. */
    NOT_FIRST_TASK_IN_GROUP
}

class PendingTaskError(val taskId: Long, val errorMessage: String?, val errorId: String?)
