/*
 * Adds the session's identity, bearer token, tenant, permission flags and app version to each
 * request, then resends once with a newly read token when a gateway URL containing "mntng" answers
 * 401. setSessionHeaders lives in the companion object so it can fill any Request.Builder without
 * an interceptor instance; it reads the current user from SessionService and the token from
 * AppPreferences at call time. intercept calls it with gzip left false, so requests through this
 * interceptor ask for identity encoding.
 */
package br.com.lorratia.mnt.sync.synchronizer.interceptors

import br.com.lorratia.mnt.business.util.tokenRefreshCall
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class MntRequestInterceptor(private val appVersion: String = ""): Interceptor {
    companion object Configuration {
        fun setSessionHeaders(builder: Request.Builder,
                              gzip: Boolean = false,
                              appVersion: String = ""): Request.Builder {

            val appPreferences = AppPreferences.shared()
            val currentUser = SessionService.currentUser()

            // header replaces earlier values of the same name; with no user, user, branch and
            // enterprise are empty and usePortalToLogin is the string "null", since toString on a
            // null Boolean? gives that.
            builder.header("user", currentUser?.userEmail ?: "")
                .header("Authorization", "Bearer " + appPreferences.accessToken)
                .header("usePortalToLogin", currentUser?.usePortalToLogin.toString())
                .header("password", "")
                .header("branch",  currentUser?.branch ?: "")
                .header("enterprise", currentUser?.protheusEnterprise ?: "")
                .header("version", appVersion)

            if (gzip) {
                builder.header("Accept-Encoding", "gzip")
            } else {
                builder.header("Accept-Encoding", "identity")
            }

            currentUser?.let {
                // For enterprise 01 and branch 02 tenantId is "01,02"; a permission CAN_EDIT
                // becomes the header CAN-EDIT: true.
                builder.header("tenantId", "${it.protheusEnterprise},${it.branch}")

                // Each permission is sent as its own header flag
                SessionService.getPermissions()?.forEach { permission ->
                    builder.header(permission.replace("_", "-"), "true")
                }
            }

            return builder
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val req = setSessionHeaders(chain.request().newBuilder(), appVersion = appVersion).build()

        var response = chain.proceed(req)
        val url = response.request().url().toString()

        // Retries once, and only for URLs under the configured gateway that contain "mntng"; any
        // other 401 reaches the caller as is.
        if (response.code() == 401) {
            if (url.startsWith(AppPreferences.shared().gatewayAddress) && url.contains("mntng")) {
                tokenRefreshCall()
                // OkHttp sends the retry only once the refused response is closed.
                response.close()
                response = retryWithFreshToken(req, chain)
            }
        }

        return response
    }

    private fun retryWithFreshToken(req: Request, chain: Interceptor.Chain): Response {
        val appPreferences = AppPreferences.shared()

        // The old Authorization is removed first so addHeader leaves a single value, read from
        // preferences after the refresh; the retry's response is returned whatever its code.
        val renewAuthRequest = req.newBuilder()
            .removeHeader("Authorization")
            .addHeader("Authorization", " Bearer " + appPreferences.accessToken)
            .build()

        return chain.proceed(renewAuthRequest)
    }

}
