/*
 * Shared edit flow for service request tasks. doRequestAndSave builds an update payload and opens
 * a progress notification. It then sends the payload to the web service and waits for the reply. A
 * successful response hands the request to the subclass's persistSuccess and then closes the
 * notification with a success message. A failed response passes its error body to
 * handleResponseError, whose result becomes the task result. Subclasses supply persistSuccess,
 * responseErrorTag and the guard that decides whether the call runs at all.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request.edit

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.api.webservice.model.request.RequestUpdateModel
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.wendy.tasks.request.BaseRequestPendingTask

import com.google.gson.Gson
import com.levibostian.wendy.types.PendingTaskResult

import java.io.IOException

abstract class RequestEditPendingTask(dataId: String, classTag: String, identifier: String) : BaseRequestPendingTask(dataId, identifier, classTag) {

	override lateinit var repository: ServiceRequestsRepository
	override lateinit var gson: Gson
	protected lateinit var webServiceAPI: WebServiceAPI

	private fun createUpdateModel(request: ServiceRequest): RequestUpdateModel? {
		// Only requests in situation "D" or "A" produce an update model
		val status = when (request.situation) {
			"D", "A" -> true
			else -> false
		}
		return if(status)
			// A null telephone extension becomes an empty string, and priority is sent as its
			// string form or null.
			RequestUpdateModel(request.description,request.serviceType, request.telephoneExtension ?: "", request.executor, request.priority?.toString())
		else
			null
	}

	/**
	 * Replaces the progress notification with an offline message naming the request id.
	 */
	override fun notifyConnectionException(requestId: String) {
		stopProgressNotification {
			it.getString(R.string.request_edit_offline,requestId)
		}
	}

	@Throws(IOException::class)
	override fun doRequestAndSave(request: ServiceRequest): PendingTaskResult {

		// A situation other than "D" or "A" makes this throw NullPointerException before any
		// notification or network call.
		val model = createUpdateModel(request)!!
		// Messages use the server id when present, otherwise the local id.
		val requestId = request.serviceRequest ?: request.localId

		startProgressNotification {
			it.getString(R.string.request_saving, requestId)
		}

		// blockingGet waits for the RxJava result on the calling thread.
		val response = webServiceAPI.updateServiceRequest(request.serviceRequest!!,model).blockingGet()

		return if(response.isSuccessful) {
			// Local state is persisted before the success message, so the notification appears
			// only after the flag is cleared.
			persistSuccess(request)

			stopProgressNotification {
				it.getString(R.string.request_changes_save_success, requestId)
			}

			PendingTaskResult.SUCCESSFUL
		} else {
			val errorBody = response.errorBody()
			handleResponseError(errorBody!!)
		}
	}


	/**
	 * Called only after a successful response, and each subclass clears its own sync flag here.
	 */
	abstract fun persistSuccess(model : ServiceRequest)
}
