// Stand-in for Wendy (com.levibostian.wendy): progress of the task runner. Task callbacks arrive on
// the thread that caused them: the runner's background thread while tasks run.
package com.levibostian.wendy.listeners

import com.levibostian.wendy.service.PendingTask
import com.levibostian.wendy.types.ReasonPendingTaskSkipped

interface TaskRunnerListener {
    fun newTaskAdded(task: PendingTask)
    fun runningTask(task: PendingTask)
    fun taskComplete(success: Boolean, task: PendingTask)
    fun taskSkipped(reason: ReasonPendingTaskSkipped, task: PendingTask)
    fun errorRecorded(task: PendingTask, errorMessage: String?, errorId: String?)
    fun errorResolved(task: PendingTask)
    fun allTasksComplete()
}
