/*
 * Deletes a service request locally and, when it already has a server id, on the web service too.
 * A record with no server id is only removed from the repository, so it never triggers a network
 * call. A record with a server id is removed locally only after the server confirms the delete.
 * requestHasBeenDeleted becomes true on success or when the base class reports the entity as not
 * found. It becomes false when the server rejects the delete. Dependencies are lateinit and are
 * assigned through blank.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import android.app.PendingIntent
import android.content.Context
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult
import java.io.IOException

class RequestRemovePendingTask(localRequestId: String) :
    BaseRequestPendingTask(localRequestId, "Deletes a service request", TAG, "REQUEST-REMOVE-$localRequestId") {

    companion object {
        const val IDENTIFIER = "Deletes a service request"
        /**
         * Resolves to the class's simple name, "RequestRemovePendingTask".
         */
        val TAG: String = RequestRemovePendingTask::class.java.simpleName

        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI) =
            RequestRemovePendingTask("0").apply {
                this.gson = gson
                this.repository = repository
                this.webServiceAPI = webServiceAPI
            }
    }

    override lateinit var repository: ServiceRequestsRepository
    override lateinit var gson: Gson

    private var requestHasBeenDeleted = false
    private lateinit var webServiceAPI: WebServiceAPI

    override val responseErrorTag: String = "DELETE_ERROR"

    override fun notifyConnectionException(requestId: String) {
        stopProgressNotification {
            it.getString(R.string.request_marked_to_remove, requestId)
        }
    }

    // A request that never reached the server has no remote id yet
    private fun isLocalRequest(request: ServiceRequest) = request.serviceRequest == null

    /**
     * A missing entity is treated as already deleted, so the flag is set before the base class
     * decides the result.
     */
    override fun handleEntityNotFound(e: EntityNotFoundException): PendingTaskResult {
        requestHasBeenDeleted = true
        return super.handleEntityNotFound(e)
    }

    private fun stopNotificationWithSuccess(requestId: String) {
        requestHasBeenDeleted = true
        stopProgressNotification {
            it.getString(R.string.request_remove_success, requestId)
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {

        if (!request.isAwaitingDeleteSync) return PendingTaskResult.SUCCESSFUL

        // Falls back to the local id so the notification still has a label. For example, with
        // serviceRequest null and localId "abc", the messages show "abc".
        val requestId = request.serviceRequest ?: request.localId

        startProgressNotification { it.getString(R.string.request_removing, requestId) }

        // Nothing exists on the server yet, so a local delete finishes the task.
        if (isLocalRequest(request)) {
            repository.delete(request)
            stopNotificationWithSuccess(requestId)
            return PendingTaskResult.SUCCESSFUL
        }

        // serviceRequest is non-null here because local-only records returned above.
        return webServiceAPI.deleteServiceRequest(requestId = request.serviceRequest!!)
            .blockingGet()
            .run {
                if (isSuccessful) {
                    repository.delete(request)

                    stopNotificationWithSuccess(requestId)
                    PendingTaskResult.SUCCESSFUL
                } else {
                    // The server refused the delete, so the local record stays and the base class
                    // maps the error body to a result.
                    requestHasBeenDeleted = false
                    handleResponseError(errorBody()!!)
                }
            }
    }

    /**
     * Notifications from this task get no content intent.
     */
    override fun makeContentPendingIntent(context: Context): PendingIntent? = null
}
