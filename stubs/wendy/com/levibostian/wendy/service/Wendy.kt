// Stand-in for Wendy (com.levibostian.wendy): an in-memory queue of pending tasks. A task added is
// run on its own right away, and runTasks runs them all; either way tasks run one at a time, in the
// order they were added, on the queue's own background thread: a successful task leaves the queue,
// a failed one stays for the next run, and a task with an unresolved recorded error (or behind a
// pending task of its group) is skipped. WendyConfig's listeners are told.
package com.levibostian.wendy.service

import com.levibostian.wendy.WendyConfig
import com.levibostian.wendy.listeners.TaskRunnerListener
import com.levibostian.wendy.types.PendingTaskError
import com.levibostian.wendy.types.PendingTaskResult
import com.levibostian.wendy.types.ReasonPendingTaskSkipped
import java.util.concurrent.Executors

class Wendy private constructor() {

    private val tasks = ArrayList<PendingTask>()
    private val errors = ArrayList<PendingTaskError>()
    private var lastTaskId = 0L
    private var tasksFactory: PendingTasksFactory? = null
    private val runner = Executors.newSingleThreadExecutor { Thread(it, "wendy-runner").apply { isDaemon = true } }

    val allTasks: List<PendingTask>
        get() = synchronized(this) { tasks.toList() }

    val allErrors: List<PendingTaskError>
        get() = synchronized(this) { errors.toList() }

    fun addTask(task: PendingTask): Long {
        val taskId = synchronized(this) {
            task.taskId = ++lastTaskId
            tasks += task
            lastTaskId
        }
        notifyListeners { newTaskAdded(task) }
        runner.execute { runAll(allTasks = false) { it === task } }
        return taskId
    }

    /** Runs the pending tasks (only those of group [groupId] when given) in the background. */
    fun runTasks(groupId: String?) {
        runner.execute { runAll(allTasks = true) { groupId == null || it.groupId == groupId } }
    }

    fun recordError(taskId: Long, errorMessage: String?, errorId: String?) {
        val task = synchronized(this) {
            tasks.firstOrNull { it.taskId == taskId }?.also {
                errors.removeAll { it.taskId == taskId }
                errors += PendingTaskError(taskId, errorMessage, errorId)
            }
        } ?: return
        notifyListeners { errorRecorded(task, errorMessage, errorId) }
    }

    fun resolveError(taskId: Long) {
        val task = synchronized(this) {
            if (errors.removeAll { it.taskId == taskId }) tasks.firstOrNull { it.taskId == taskId } else null
        } ?: return
        notifyListeners { errorResolved(task) }
    }

    /** Drops every task and error. */
    fun clear() = synchronized(this) {
        tasks.clear()
        errors.clear()
    }

    /** Runs the [selected] tasks; only a run of [allTasks] tells the listeners that all are complete. */
    private fun runAll(allTasks: Boolean, selected: (PendingTask) -> Boolean) {
        val attempted = HashSet<Long>()
        while (true) {
            var skipReason: ReasonPendingTaskSkipped? = null
            val task = synchronized(this) {
                tasks.firstOrNull { it.taskId !in attempted && selected(it) }?.also { task ->
                    skipReason = when {
                        errors.any { it.taskId == task.taskId } -> ReasonPendingTaskSkipped.UNRESOLVED_RECORDED_ERRORS
                        task.groupId != null && tasks.takeWhile { it !== task }.any { it.groupId == task.groupId } ->
                            ReasonPendingTaskSkipped.NOT_FIRST_TASK_IN_GROUP
                        else -> null
                    }
                }
            } ?: break
            attempted += task.taskId!!
            val reason = skipReason
            if (reason != null) notifyListeners { taskSkipped(reason, task) } else runOne(task)
        }
        if (allTasks) notifyListeners { allTasksComplete() }
    }

    private fun runOne(task: PendingTask) {
        notifyListeners { runningTask(task) }
        // The factory gives an instance with the app's dependencies; the queued task's data goes in.
        val runnable = tasksFactory?.getTask(task.tag)?.also {
            it.taskId = task.taskId
            it.dataId = task.dataId
            it.groupId = task.groupId
        } ?: task
        val success = try {
            runnable.runTask() == PendingTaskResult.SUCCESSFUL
        } catch (e: Exception) {
            false
        }
        if (success) synchronized(this) {
            tasks.remove(task)
            errors.removeAll { it.taskId == task.taskId }
        }
        notifyListeners { taskComplete(success, task) }
    }

    private fun notifyListeners(event: TaskRunnerListener.() -> Unit) = WendyConfig.taskRunnerListeners.forEach(event)

    companion object {
        @JvmStatic
        val shared = Wendy()

        /** Sets up the queue for a starting app: empty, with no listeners, building tasks through [tasksFactory]. */
        @JvmStatic
        fun init(tasksFactory: PendingTasksFactory): Wendy = shared.apply {
            clear()
            WendyConfig.taskRunnerListeners.clear()
            this.tasksFactory = tasksFactory
        }
    }
}
