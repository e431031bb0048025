/*
 * Sends a locally created service request to the web service with a blocking call. On success, it
 * stores the server-assigned id, clears the awaiting-creation flag, and passes that id to the
 * document update and upload steps. A failed response goes to handleResponseError. The
 * dependencies are lateinit fields set by blank(); reading them before they are set throws
 * UninitializedPropertyAccessException, which runTask handles as a RuntimeException.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestCreateModel
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult
import com.levibostian.wendy.types.PendingTaskResult.SUCCESSFUL
import java.io.IOException

class RequestCreatePendingTask(localRequestId: String) : BaseRequestPendingTask(
        dataId = localRequestId,
        identifier = IDENTIFIER,
        classTag = TAG
) {

    override lateinit var gson: Gson
    override lateinit var repository: ServiceRequestsRepository
    private lateinit var webServiceAPI: WebServiceAPI
    /**
     * This tag is passed to recordError when the server rejects the creation.
     */
    override val responseErrorTag = "CREATE_ERROR"

    override fun notifyConnectionException(requestId: String) {
        stopProgressNotification { context ->
            context.getString(R.string.request_save_offline, requestId)
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {
        // A request that is already synced returns SUCCESSFUL without a network call, so running
        // the task again does nothing.
        if (!request.isAwaitingCreationSync) {
            return SUCCESSFUL
        }

        val createModel = createModel(request)
        startProgressNotification { context ->
            context.getString(R.string.request_creating, request.localId)
        }
        // blockingGet holds the worker thread until the call finishes; errors it throws propagate
        // to runTask's catch branches.
        val response = webServiceAPI.includeServiceRequest(createModel).blockingGet()
        return when {
            response.isSuccessful -> {
                // The body's serviceRequest is the server-assigned id; a null body would throw
                // here.
                val serviceRequest = response.body()!!.serviceRequest
                persistSuccess(serviceRequest, request)

                val dataId = this.dataId
                // The document steps run only for a non-null dataId and receive the new server id.
                if (dataId != null) {
                    FilesUtil.shared().updateCodeForDocs(dataId, dataId, serviceRequest)
                    FilesUtil.shared().uploadDocs(dataId, serviceRequest, "request")
                }

                stopProgressNotification { context ->
                    context.getString(R.string.request_create_success, serviceRequest)
                }
                SUCCESSFUL
            }
            else -> {
                handleResponseError(response.errorBody()!!)
            }
        }
    }

    private fun persistSuccess(newId: String, model: ServiceRequest) {
        // The lambda edits the given model in place and returns it for the repository to write.
        repository.insertOrUpdate {
            model.serviceRequest = newId
            model.isAwaitingCreationSync = false
            model
        }
    }

    private fun createModel(request: ServiceRequest): RequestCreateModel {
        return RequestCreateModel(
                equipment = request.equipment,
                dateTime = request.dateTime,
                description = request.description,
                serviceType = request.serviceType,
                telephoneExtension = request.telephoneExtension,
                counter = request.counter,
                secondCounter = request.secondCounter,
                costCenter = request.costCenter,
                location = if (request.location == true) true else null
        )
    }

    companion object {
        const val IDENTIFIER = "Creates a service request"
        val TAG: String = RequestCreatePendingTask::class.java.simpleName

        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI): RequestCreatePendingTask {
            // The task built here has dataId "0", and its three dependencies are injected before
            // it is returned.
            return RequestCreatePendingTask("0")
                    .also { it.gson = gson }
                    .also { it.repository = repository }
                    .also { it.webServiceAPI = webServiceAPI }
        }
    }
}
