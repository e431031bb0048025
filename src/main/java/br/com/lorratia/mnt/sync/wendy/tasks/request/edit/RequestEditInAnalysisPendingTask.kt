/*
 * Pushes edits of a service request marked isAwaitingCreationEditSync to the server, reusing the
 * edit flow inherited from RequestEditPendingTask. doRequestAndSave reports success without
 * contacting the server once that flag is false, and otherwise defers to the parent. On a
 * successful response the parent calls persistSuccess, which clears the flag. blank assembles a
 * task with id "0" and its injected dependencies.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request.edit

import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest

import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult

import java.io.IOException

class RequestEditInAnalysisPendingTask(localRequestId: String) : RequestEditPendingTask(localRequestId, TAG, "Edit a service request that is in analysis") {

    override val responseErrorTag = "EDIT_IN_ANALYSIS_ERROR"

    /**
     * The lambda flips the creation-edit flag off on the passed instance and returns that instance
     * for the repository to save.
     */
    override fun persistSuccess(model: ServiceRequest) {
        repository.insertOrUpdate {
            model.isAwaitingCreationEditSync = false
            model
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {
        // Only this flag gates the call, so the task ends early once a previous success has
        // cleared it.
        return if (!request.isAwaitingCreationEditSync) {
            PendingTaskResult.SUCCESSFUL
        } else {
            super.doRequestAndSave(request)
        }
    }

    companion object {
        const val IDENTIFIER = "Edit a service request that is in analysis"
        val TAG: String = RequestEditInAnalysisPendingTask::class.java.simpleName

        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI): RequestEditInAnalysisPendingTask {
            // Each dependency is assigned here, since any lateinit property left unset throws when
            // first used.
            val task = RequestEditInAnalysisPendingTask("0")
            task.gson = gson
            task.repository = repository
            task.webServiceAPI = webServiceAPI
            return task
        }
    }
}
