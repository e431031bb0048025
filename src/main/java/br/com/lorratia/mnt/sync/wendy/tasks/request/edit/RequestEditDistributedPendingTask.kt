/*
 * Syncs a local edit of a service request whose isAwaitingDistributeEditSync flag is set, through
 * the shared edit flow of RequestEditPendingTask. doRequestAndSave ends at once with success when
 * the flag is false, and otherwise runs the parent's network update. After a successful update,
 * the parent calls persistSuccess, which clears the flag. blank builds a task with id "0" and
 * injects its lateinit dependencies.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request.edit

import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult

import java.io.IOException

class RequestEditDistributedPendingTask(localRequestId: String) : RequestEditPendingTask(localRequestId, TAG, "Edit a service request that is distributed") {

    override val responseErrorTag = "EDIT_DISTRIBUTED_ERROR"

    /**
     * Hands the repository a lambda that clears the flag and returns the same model, so a later
     * run sees false and skips.
     */
    override fun persistSuccess(model: ServiceRequest) {
        repository.insertOrUpdate {
            model.isAwaitingDistributeEditSync = false
            model
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {
        // No network call happens when the flag is false, so a task run after the flag was cleared
        // just reports SUCCESSFUL.
        return if (!request.isAwaitingDistributeEditSync) {
            PendingTaskResult.SUCCESSFUL
        } else {
            super.doRequestAndSave(request)
        }
    }

    companion object {
        const val IDENTIFIER = "Edit a service request that is distributed"
        val TAG: String = RequestEditDistributedPendingTask::class.java.simpleName

        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI): RequestEditDistributedPendingTask {
            // All three lateinit fields must be set here, because reading an unset one throws on
            // first use.
            val task = RequestEditDistributedPendingTask("0")
            task.gson = gson
            task.repository = repository
            task.webServiceAPI = webServiceAPI
            return task
        }
    }
}
