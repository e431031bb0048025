/*
 * Uploads a bitmap, sent as PNG bytes in Base64 inside a JSON body, to the web service's equipment
 * or worker upload endpoint. Callers chain the infix setters, for example uploader method
 * Method.Equipment image bmp filename name id code resolve {...} reject {...}, and then call go().
 * go() runs the blocking call on a new thread, and the outcome reaches resolve or reject on the
 * main thread. filename, image and id must be set first, because the request getters dereference
 * them with !!.
 */
package br.com.lorratia.mnt.sync.synchronizer

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.exception.MntPortalOfflineException
import br.com.lorratia.mnt.business.model.exception.MntRemoteConnectionException
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class PictureUploader {

    enum class Method {
        Equipment,
        Worker
    }

    /**
     * Starts from the shared builder and replaces its timeouts with 60 seconds.
     */
    private val client = Connection.defaultBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private var resolve: (() -> Unit)? = null
    private var reject: ((error: MntError) -> Unit)? = null

    private var method: Method? = null
    private var filename: String? = null
    private var bitmap: Bitmap? = null
    private var id: String? = null

    /**
     * Built afresh on each read. Besides the session headers it adds mingle, and a tenantId of the
     * form "<enterprise>,<branch>" when the current user has a protheusEnterprise.
     */
    private val request: Request
        get() {
            val body = requestBody
            val base = AppPreferences.shared().webserviceAddress!!

            return MntRequestInterceptor.Configuration.setSessionHeaders(Request.Builder())
                .header("filename", filename!!)
                .post(body)
                .url("$base/upload/${methodName}/${id}")
                .apply {
                    val user = SessionService.currentUser()
                    addHeader("mingle", "true")
                    if (user?.protheusEnterprise != null)
                        addHeader("tenantId", "${user.protheusEnterprise},${user.branch}")
                }
                .build()
        }

    private val requestBody: RequestBody
        get() {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value has no effect; flag 0 below is Base64.DEFAULT.
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, stream)

            val file = Base64.encodeToString(stream.toByteArray(), 0)
            val json = JsonObject()
            json.addProperty("image", file)
            json.addProperty("mingle", "true")
            return RequestBody.create(MediaType.parse("application/json"), json.toString())
        }

    private val methodName: String
        get() = when (method) {
            Method.Equipment -> "equipment"
            else -> "worker"
        }

    infix fun resolve(resolve: () -> Unit): PictureUploader {
        this.resolve = resolve
        return this
    }

    infix fun reject(reject: (error: MntError) -> Unit): PictureUploader {
        this.reject = reject
        return this
    }

    infix fun method(method: Method): PictureUploader {
        this.method = method
        return this
    }

    infix fun image(bitmap: Bitmap): PictureUploader {
        this.bitmap = bitmap
        return this
    }

    infix fun filename(filename: String): PictureUploader {
        this.filename = filename
        return this
    }

    infix fun id(id: String): PictureUploader {
        this.id = id
        return this
    }

    /**
     * Posted to the main looper so the callback can touch views; a callback that was never set is
     * skipped.
     */
    private fun callResolve() {
        Handler(Looper.getMainLooper()).post {
            resolve?.invoke()
        }
    }

    private fun callReject(mntError: MntError) {
        Handler(Looper.getMainLooper()).post {
            reject?.let {
                it.invoke(mntError)
            }
        }
    }

    private fun app() {
        // Built outside the try, so a missing field's exception is not turned into a reject.
        val request = request
        try {
            val response = client.newCall(request).execute()

            if (response == null) {
                callReject(MntRemoteConnectionException())
                return
            }

            // On a successful status the body is read as text, and that text decides between
            // rejecting with MntBusinessException and resolving.
            if (response.isSuccessful) {
                val body = response.body()

                val error = body?.string()

                if (error != null && error.isEmpty())
                    callReject(MntBusinessException(error))
                else
                    callResolve()
            } else {
                // A non-2xx status closes the response and reports a remote connection error
                // without reading the body.
                response.close()
                callReject(MntRemoteConnectionException())
            }
        } catch (exception: IOException) {
            // Network failures such as timeouts become MntPortalOfflineException, with a fallback
            // message when the exception has none.
            callReject(MntPortalOfflineException(exception.message ?: "Erro desconhecido"))
        }
    }

    /**
     * Returns at once; the result arrives later through the callbacks.
     */
    fun go() {
        Thread { app() }.start()
    }

}
