// Stand-in for Wendy (com.levibostian.wendy): a unit of work kept in the queue until it succeeds.
// [tag] names the task kind for the app's PendingTasksFactory (by default the task class's simple
// name); tasks of the same [groupId] run in the order they were added.
package com.levibostian.wendy.service

import com.levibostian.wendy.types.PendingTaskResult

abstract class PendingTask(var dataId: String?, var groupId: String?, tag: String? = null) {

    val tag: String = tag ?: javaClass.simpleName

    /** Given by [Wendy.addTask]. */
    var taskId: Long? = null

    /** Runs on Wendy's background thread. */
    abstract fun runTask(): PendingTaskResult
}

/** Builds a ready-to-run task (with its dependencies) for a tag; Wendy fills in ids and data. */
interface PendingTasksFactory {
    fun getTask(tag: String): PendingTask
}
