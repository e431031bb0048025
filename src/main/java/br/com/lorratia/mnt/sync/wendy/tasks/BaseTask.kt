package br.com.lorratia.mnt.sync.wendy.tasks

import com.levibostian.wendy.service.PendingTask

/**
 * Base of the app's Wendy tasks. The tag is the task class's simple name, which the tasks factory
 * uses to build a task again.
 */
abstract class BaseTask(
        dataId: String?,
        groupId: String?,
        val identifier: String,
        val requiresNetwork: Boolean
) : PendingTask(dataId = dataId, groupId = groupId)
