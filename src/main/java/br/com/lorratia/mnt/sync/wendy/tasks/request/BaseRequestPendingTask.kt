/*
 * Loads a locally stored service request, passes it to a subclass that sends and persists it, and
 * reports progress through a system notification. runTask refreshes the default Realm, looks the
 * request up by dataId, and keeps its server id, or its local id when there is none. It then calls
 * doRequestAndSave and turns each exception into a task result. Subclasses must set gson,
 * repository and responseErrorTag before runTask or handleResponseError runs. The start and stop
 * notifications share one id derived from dataId, so each update replaces the previous one.
 */
package br.com.lorratia.mnt.sync.wendy.tasks.request

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.webservice.model.error.ResponseError
import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.repositories.service.request.ServiceRequestsRepository
import br.com.lorratia.mnt.services.android.NotificationService
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.wendy.tasks.BaseTask
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import com.google.gson.Gson
import com.levibostian.wendy.service.Wendy
import com.levibostian.wendy.types.PendingTaskResult
import com.levibostian.wendy.types.PendingTaskResult.FAILED
import com.levibostian.wendy.types.PendingTaskResult.SUCCESSFUL
import io.realm.Realm
import java.io.IOException
import okhttp3.ResponseBody
import timber.log.Timber

abstract class BaseRequestPendingTask(
        dataId: String,
        identifier: String,
        var classTag: String,
        groupId: String = dataId
): BaseTask(dataId = dataId, groupId = groupId, identifier = identifier, requiresNetwork = false) {

    abstract var gson: Gson
    abstract var repository: ServiceRequestsRepository
    /**
     * Filled in by runTask after a successful lookup; while it is still null, a connection error
     * shows no notification.
     */
    private var requestId: String? = null
    private val notificationTitle = R.string.request_synchronizing

    abstract val responseErrorTag: String
    @Throws(IOException::class)
    abstract fun doRequestAndSave(request: ServiceRequest): PendingTaskResult
    abstract fun notifyConnectionException(requestId: String)

    private fun makeOpenIntent(context: Context): Intent {
        val intent = Intent(context, RequestViewActivity::class.java)
        // RequestViewActivity receives the local id under "localRequestId"; the extra is omitted
        // when dataId is null.
        dataId?.let { intent.putExtra("localRequestId", it) }
        return intent
    }

    protected open fun makeContentPendingIntent(context: Context): PendingIntent? {
        val intent = makeOpenIntent(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_IMMUTABLE exists only from API 23 (M), so it is added only on those versions.
        val contentPendingIntentFlags = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> PendingIntent.FLAG_UPDATE_CURRENT
            else -> PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        }

        // The request code is the hash of dataId, so different requests get separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one; a null
        // dataId uses 0.
        return PendingIntent.getActivity(context, dataId?.hashCode()
                ?: 0, intent, contentPendingIntentFlags)
    }

    /**
     * EntityNotFoundException is caught first, so it reaches handleEntityNotFound even if it
     * extends RuntimeException; any other RuntimeException also triggers
     * notifyConnectionException, and every remaining Throwable just returns FAILED.
     */
    override fun runTask(): PendingTaskResult {
        try {
            // Refreshing moves this thread's Realm to the latest version, so the lookup sees
            // writes committed elsewhere; use closes the instance afterwards.
            Realm.getDefaultInstance().use { it.refresh() }
            // A null dataId throws NullPointerException here; it lands in the RuntimeException
            // branch while requestId is still null, so no notification is shown.
            val request = repository.findRequestDataByLocalId(dataId!!)
                    .component1()
            // For example, serviceRequest "123" gives "123"; a null serviceRequest falls back to
            // localId.
            requestId = if (request.serviceRequest != null) request.serviceRequest else request.localId
            return doRequestAndSave(request)

        } catch (e: EntityNotFoundException) {
            return handleEntityNotFound(e)

        } catch (e: RuntimeException) {
            Timber.e(e, "Connection error at wendy task")
            requestId?.let { notifyConnectionException(it) }
            return FAILED

        } catch (e: Throwable) {
            Timber.e(e, "Error at wendy task")
            return FAILED

        }
    }

    private fun makeIdForNotification(): Int {
        // This matches the PendingIntent request code; it throws if dataId is null.
        return dataId!!.hashCode()
    }

    protected open fun handleEntityNotFound(e: EntityNotFoundException): PendingTaskResult {
        Timber.d(e, "Entity with id $dataId not found, the task probably should be removed")
        // By default, a request that no longer exists locally counts as done rather than failed.
        return SUCCESSFUL
    }

    @Throws(IOException::class)
    protected fun handleResponseError(errorBody: ResponseBody): PendingTaskResult {
        // string() reads and consumes the body, so it can be read only once; the message is the
        // second component of the parsed ResponseError.
        val message = gson.fromJson(errorBody.string(), ResponseError::class.java).component2()
        Timber.e("Error at wendy task: " + message)
        // taskId must already be set on this task, or the !! throws.
        Wendy.shared.recordError(taskId!!, message, responseErrorTag)
        stopProgressNotification { message }
        return FAILED
    }

    fun schedule() {
        Wendy.shared.addTask(this)
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar, which is used by the start notification;
     * with false the bar is removed when the task stops.
     */
    protected fun makeProgressNotification(
            finished: Boolean,
            makeDescription: (context: Context) -> String
    ) {
        val notificationService = NotificationService.shared()
        val notification = notificationService.makeNotification { context, builder ->
            val description = makeDescription(context)
            val pendingIntent = makeContentPendingIntent(context)

            builder.setContentTitle(context.getString(notificationTitle))
                    .setContentText(description)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(description))
                    .setProgress(0, 0, finished)

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent)
            }
            builder
        }

        // Reusing the same id replaces any earlier notification for this request instead of adding
        // a new one.
        notificationService.notify(makeIdForNotification(), notification)

    }

    protected fun startProgressNotification(makeDescription: (context: Context) -> String) {
        makeProgressNotification(true, makeDescription)
    }

    protected fun stopProgressNotification(makeDescription: (context: Context) -> String) {
        makeProgressNotification(false, makeDescription)
    }
}
