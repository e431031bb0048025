// Stand-in for Wendy (com.levibostian.wendy): the listeners told about the task runner's progress.
package com.levibostian.wendy

import com.levibostian.wendy.listeners.TaskRunnerListener
import java.util.concurrent.CopyOnWriteArrayList

object WendyConfig {

    internal val taskRunnerListeners = CopyOnWriteArrayList<TaskRunnerListener>()

    @JvmStatic
    fun addTaskRunnerListener(listener: TaskRunnerListener) {
        taskRunnerListeners += listener
    }
}
