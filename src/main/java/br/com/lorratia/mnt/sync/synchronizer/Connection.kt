/*
 * Builds OkHttp clients whose connect and read timeouts come from the current branch's
 * customTimeOut, or 180 seconds when there is no branch or the value is empty. It also attaches a
 * shared logging interceptor. Callers use the prebuilt client or take defaultBuilder() to change
 * settings before building.
 */
package br.com.lorratia.mnt.sync.synchronizer

import br.com.lorratia.mnt.services.business.SessionService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class Connection {

    val client = defaultBuilder()
        .build()

    companion object {

        val loggingInterceptor by lazy {
            HttpLoggingInterceptor().apply {
                // Level NONE keeps the interceptor in the chain but logs nothing.
                level = HttpLoggingInterceptor.Level.NONE
            }
        }

        fun defaultBuilder(): OkHttpClient.Builder {
            // Seconds as text; a branch value such as "60" replaces it, and toLong below requires
            // a whole number.
            var timeOut = "180"
            if (SessionService.currentBranchNull() != null) {
                val customTimeOut = SessionService.currentBranch().customTimeOut
                if (customTimeOut != null && customTimeOut.isNotEmpty()) {
                    timeOut = customTimeOut
                }
            }

            return OkHttpClient.Builder()
                .connectTimeout(timeOut.toLong(), TimeUnit.SECONDS)
                .readTimeout(timeOut.toLong(), TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
        }

    }

}
