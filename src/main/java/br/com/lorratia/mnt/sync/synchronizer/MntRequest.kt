/*
 * Base for request classes. It supplies a request builder carrying session headers, a debug logger
 * for failures, and checkResponse, which turns a non-2xx response into an MntBusinessException
 * holding the server's errorMessage. Subclasses must assign client before using it, since it is
 * lateinit.
 */
package br.com.lorratia.mnt.sync.synchronizer

import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

abstract class MntRequest {

    protected lateinit var client: OkHttpClient

    protected fun buildBaseRequest(): Request.Builder {
        return addDefaultHeaders(Request.Builder())
    }

    private fun addDefaultHeaders(builder: Request.Builder): Request.Builder {
        return MntRequestInterceptor.Configuration.setSessionHeaders(builder)
    }

    protected fun logError(t: Throwable) {
        Timber.d(t, "Mnt request error")
    }

    @Throws(MntBusinessException::class)
    protected fun checkResponse(response: Response) {
        if (response.isSuccessful) {
            return
        }

        // A missing body, unparsable JSON or a JSON object without errorMessage all fall back to
        // the generic text, so an unsuccessful response always ends in the throw.
        val error = try {
            // The body can only be read once
            val body = response.body()!!.string()
            Timber.d(body)
            val json = JSONObject(body)
            json.getString("errorMessage")
        } catch (e: Exception) {
            "Unknown response from the server"
        }

        throw MntBusinessException(error)
    }
}
