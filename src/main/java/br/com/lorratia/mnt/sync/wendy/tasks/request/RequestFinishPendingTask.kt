/*
 * Sends a locally finished service request to the web service and, once the server accepts it,
 * deletes the local record. doRequestAndSave only acts on records flagged as awaiting finish sync.
 * It builds a finish payload, shows a progress notification and then blocks on the API call. A
 * successful response deletes the local copy and replaces the notification with a success message.
 * Any other response goes to the base class's handleResponseError. The repository, gson and
 * webServiceAPI fields are lateinit, so they must be assigned before doRequestAndSave runs, as
 * blank does.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestFinishModel
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult
import java.io.IOException

class RequestFinishPendingTask(localRequestId: String) :
    BaseRequestPendingTask(localRequestId, "Finishes a service request", TAG) {

    companion object {
        const val TAG = "RequestFinishPendingTask"
        const val IDENTIFIER = "Finishes a service request"

        /**
         * Builds a task for local id "0" with all three lateinit dependencies assigned; without
         * them the first access throws UninitializedPropertyAccessException.
         */
        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI) =
            RequestFinishPendingTask("0").apply {
                this.gson = gson
                this.repository = repository
                this.webServiceAPI = webServiceAPI
            }
    }

    override lateinit var repository: ServiceRequestsRepository
    override lateinit var gson: Gson

    private lateinit var webServiceAPI: WebServiceAPI

    override val responseErrorTag: String = "FINISH_ERROR"

    override fun notifyConnectionException(requestId: String) {
        stopProgressNotification {
            it.getString(R.string.request_finish_offline, requestId)
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {

        // A record not flagged for finish sync counts as done without any network call or
        // notification.
        if (!request.isAwaitingFinishSync) return PendingTaskResult.SUCCESSFUL

        val requestId = request.serviceRequest!!
        // The payload builder uses !! on finish, duration and solution, so a flagged record
        // missing any of them throws NullPointerException before the progress notification starts.
        val model = createModel(request)

        startProgressNotification { it.getString(R.string.request_finishing, requestId) }

        // blockingGet holds the worker thread until the single response arrives, so the task
        // result is known before returning.
        return webServiceAPI.finishServiceRequest(
            requestId = request.serviceRequest!!,
            model = model
        )
            .blockingGet()
            .run {
                if (isSuccessful) {
                    persistSuccess(request)
                    stopProgressNotification {
                        it.getString(R.string.request_finish_success, requestId)
                    }
                    PendingTaskResult.SUCCESSFUL
                } else {
                    // The local record is kept, and the base class turns the error body into the
                    // task result.
                    handleResponseError(errorBody()!!)
                }
            }
    }

    private fun createModel(request: ServiceRequest) = RequestFinishModel(
        finish = request.finish!!,
        duration = request.duration!!,
        solution = request.solution!!
    )

    private fun persistSuccess(model: ServiceRequest) {
        repository.delete(model)
    }
}
