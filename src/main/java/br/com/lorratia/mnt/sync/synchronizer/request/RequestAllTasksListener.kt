/*
 * Reports a finished task run to a callback, passing true when any error was recorded or any task
 * was skipped. Per-task, added, running and resolved events are ignored.
 */
package br.com.lorratia.mnt.sync.synchronizer.request

import com.levibostian.wendy.listeners.TaskRunnerListener
import com.levibostian.wendy.service.PendingTask
import com.levibostian.wendy.types.ReasonPendingTaskSkipped

class RequestAllTasksListener(private val onFinish: (hasAnyTaskFailed: Boolean) -> Unit) : TaskRunnerListener {

    /**
     * Keeps onFinish to one call per listener. Neither flag is ever reset, so later runs go
     * unreported.
     */
    private var alreadyRan = false
    private var hasRecordedErrors = false

    override fun allTasksComplete() {
        if (!alreadyRan) {
            alreadyRan = true
            onFinish(hasRecordedErrors)
        }
    }

    override fun errorRecorded(task: PendingTask, errorMessage: String?, errorId: String?)
    { hasRecordedErrors = true }

    /**
     * A skipped task counts as a failure, the same as a recorded error.
     */
    override fun taskSkipped(reason: ReasonPendingTaskSkipped, task: PendingTask)
    { hasRecordedErrors = true }

    override fun newTaskAdded(task: PendingTask) {}

    override fun errorResolved(task: PendingTask) {}

    override fun runningTask(task: PendingTask) {}

    override fun taskComplete(success: Boolean, task: PendingTask) {}
}
