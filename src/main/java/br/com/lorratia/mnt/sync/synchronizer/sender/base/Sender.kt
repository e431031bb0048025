package br.com.lorratia.mnt.sync.synchronizer.sender.base

import android.content.Context
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.exception.MntPortalOfflineException
import br.com.lorratia.mnt.business.util.getAppVersion
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.sync.synchronizer.Connection
import br.com.lorratia.mnt.sync.synchronizer.MntRequest
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import java.io.IOException
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Posts json() to buildRequestUrl(webservice address). A 2xx answer reaches resolve through
 * convertResponse. An HTTP 409 reaches reject as MntConflictException with the server's errorCode
 * (1 = order already cancelled, 2 = already finished), a connection failure as
 * MntPortalOfflineException and any other answer as MntBusinessException.
 */
abstract class Sender<T>(protected val context: Context) : MntRequest() {

    private var resolve: ((T) -> Unit)? = null
    private var reject: ((MntError) -> Unit)? = null

    init {
        client = Connection.defaultBuilder()
            .addInterceptor(MntRequestInterceptor(getAppVersion(context)))
            .build()
    }

    abstract fun json(): String

    abstract fun buildRequestUrl(wsAddress: String): String

    abstract fun convertResponse(response: String): T

    open fun resolve(resolve: (T) -> Unit): Sender<T> {
        this.resolve = resolve
        return this
    }

    fun reject(reject: (MntError) -> Unit): Sender<T> {
        this.reject = reject
        return this
    }

    /**
     * Blocks the calling thread, and the callbacks run on it.
     */
    fun send() {
        execute(buildRequest()).invoke()
    }

    /**
     * The body is built on the calling thread. The call and then the callbacks run on a new
     * thread, so callers post their view work to the main looper themselves.
     */
    fun sendAsync() {
        val request = buildRequest()
        Thread { execute(request).invoke() }.start()
    }

    private fun buildRequest(): Request = buildBaseRequest()
        .url(buildRequestUrl(AppPreferences.shared().webserviceAddress!!))
        .post(RequestBody.create(MediaType.parse("application/json"), json()))
        .build()

    /**
     * Returns the callback call that the outcome asks for.
     */
    private fun execute(request: Request): () -> Unit {
        val error: MntError = try {
            client.newCall(request).execute().use { response ->
                if (response.code() != 409) {
                    checkResponse(response)
                    val result = convertResponse(response.body()!!.string())
                    return { resolve?.invoke(result) }
                }
                MntConflictException(JSONObject(response.body()!!.string()).optInt("errorCode"))
            }
        } catch (e: MntError) {
            e
        } catch (e: IOException) {
            logError(e)
            MntPortalOfflineException()
        }
        return { reject?.invoke(error) }
    }
}
