/*
 * Sends the feedback on a locally stored service request as a queued Wendy task, and removes the
 * local record once the server accepts it. The request must be flagged as awaiting feedback sync.
 * The task builds the feedback model and shows a progress notification, then blocks on the web
 * call. On success it deletes the record and closes the notification. Otherwise the error body
 * goes to the inherited handleResponseError.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import android.app.PendingIntent
import android.content.Context
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestFeedbackModel
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult
import java.io.IOException

class RequestFeedbackPendingTask : BaseRequestPendingTask {

    override val responseErrorTag = "FEEDBACK_ERROR"

    // region Initial setup
    companion object {
        const val IDENTIFIER = "Sends a service request feedback"
        val TAG = RequestFeedbackPendingTask::class.java.simpleName

        /**
         * Uses "0" as a placeholder id. The lateinit dependencies must be assigned before
         * doRequestAndSave runs.
         */
        fun blank(gson: Gson, repository: ServiceRequestsRepository, webServiceAPI: WebServiceAPI) =
                RequestFeedbackPendingTask("0").also {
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

    private fun createModel(request: ServiceRequest): RequestFeedbackModel {
        // needFeedback and onTimeService must be non-null and are sent as strings. The two
        // description fields may be null.
        return RequestFeedbackModel(
                request.needFeedback!!.toString(),
                request.needDescription,
                request.onTimeService!!.toString(),
                request.onTimeDescription
        )
    }

    /**
     * This override gives notifications from this task no content intent.
     */
    override fun makeContentPendingIntent(context: Context): PendingIntent? = null

    private fun persistSuccess(request: ServiceRequest) {
        // The whole local record is deleted on success, so nothing of the request stays in the
        // repository after feedback is sent.
        repository.delete(request)
    }

    override fun notifyConnectionException(requestId: String) {
        stopProgressNotification { context ->
            context.getString(R.string.request_feedback_offline, requestId)
        }
    }

    @Throws(IOException::class)
    override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {
        // A request not flagged for feedback succeeds without contacting the server.
        if (!request.isAwaitingFeedbackSync) {
            return PendingTaskResult.SUCCESSFUL
        }

        val serviceRequest = request.serviceRequest!!
        val model = createModel(request)
        startProgressNotification { context -> context.getString(R.string.request_sending_feedback, serviceRequest) }
        val call = webServiceAPI.feedbackServiceRequest(request.serviceRequest!!, model)
        val result = call.blockingGet()

        return if (result.isSuccessful) {
            persistSuccess(request)
            stopProgressNotification { context -> context.getString(R.string.request_feedback_success, serviceRequest) }
            PendingTaskResult.SUCCESSFUL
        } else {
            // On failure the record is not deleted and keeps its flag. The task result comes from
            // handleResponseError.
            handleResponseError(result.errorBody()!!)
        }

    }

}
