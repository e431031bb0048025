/*
 * Sends the distribution details of a locally stored service request (priority, executor, service
 * type, description and extension) to the web service as a queued Wendy task. On success it clears
 * the awaiting-distribute flag in the repository. doRequestAndSave skips requests that are not
 * flagged and builds the request model. It then opens a progress notification and blocks on the
 * web call. A success persists the cleared flag and closes the notification; a failure hands the
 * error body to the inherited handleResponseError.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestDistributeModel
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult
import java.io.IOException

class RequestDistributePendingTask : BaseRequestPendingTask {

    override val responseErrorTag = "DISTRIBUTE_ERROR"

    // region Initial setup
    companion object {
        const val IDENTIFIER = "Distribute a service request"
        val TAG = RequestDistributePendingTask::class.java.simpleName

        /**
         * Uses "0" as a placeholder local id. The lateinit dependencies must be assigned here or
         * by the caller before doRequestAndSave runs, otherwise Kotlin throws
         * UninitializedPropertyAccessException.
         */
        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI) =
                RequestDistributePendingTask("0").also {
                    it.gson = gson
                    it.repository = repository
                    it.webServiceAPI = webServiceAPI
                }
    }

    constructor(localRequestId: String) : super(localRequestId, IDENTIFIER, TAG)
    // endregion

    // region Dependencies
    override lateinit var gson: Gson
    override lateinit var repository: ServiceRequestsRepository
    private lateinit var webServiceAPI: WebServiceAPI
    // endregion

    private fun createModel(request: ServiceRequest): RequestDistributeModel {
        // priority, executor and serviceType must be non-null, or a NullPointerException is thrown
        // before any notification or network call; description and telephoneExtension may be null.
        return RequestDistributeModel(
                request.priority!!.toString(),
                request.executor!!,
                request.serviceType!!,
                request.description,
                request.telephoneExtension
        )
    }

    override fun notifyConnectionException(requestId: String) {
        stopProgressNotification { context ->
            context.getString(R.string.request_distribute_offline, requestId)
        }
    }

    private fun persistSuccess(model: ServiceRequest) {
        // Clearing the flag means a later run of this task returns SUCCESSFUL at the early check
        // instead of calling the server again.
        repository.insertOrUpdate {
            model.isAwaitingDistributeSync = false
            model
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {
        // An already synced request succeeds without a network call or notification, so repeated
        // runs are harmless.
        if (!request.isAwaitingDistributeSync) {
            return PendingTaskResult.SUCCESSFUL
        }

        val serviceRequest = request.serviceRequest!!
        val model = createModel(request)
        startProgressNotification { context -> context.getString(R.string.request_distributing, serviceRequest) }
        val call = webServiceAPI.distributeServiceRequest(serviceRequest, model)


        // blockingGet blocks the current thread until the HTTP response arrives.
        val result = call.blockingGet()

        return if (result.isSuccessful) {
            persistSuccess(request)
            stopProgressNotification { context -> context.getString(R.string.request_distribute_success, serviceRequest) }
            PendingTaskResult.SUCCESSFUL
        } else {
            // On failure the flag stays set, so the stored request still counts as awaiting
            // distribution. The task result is whatever handleResponseError returns.
            handleResponseError(result.errorBody()!!)
        }

    }

}
