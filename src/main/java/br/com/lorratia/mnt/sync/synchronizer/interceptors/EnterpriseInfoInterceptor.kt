/*
 * OkHttp interceptor that, when SessionService has a current user, stamps the request with that
 * user's branch and enterprise and asks for an uncompressed reply on a connection closed
 * afterwards; with no user the request passes unchanged.
 */
package br.com.lorratia.mnt.sync.synchronizer.interceptors

import br.com.lorratia.mnt.services.business.SessionService
import okhttp3.Interceptor
import okhttp3.Response

class EnterpriseInfoInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val currentUser = SessionService.currentUser()
        var requestBuilder = chain.request().newBuilder()

        currentUser?.let { user ->
            requestBuilder = requestBuilder
                .header("Accept-Encoding", "identity")
                .header("Connection", "close")
                .header("branch", user.branch)
                .header("enterprise", user.protheusEnterprise)
        }

        return chain.proceed(requestBuilder.build())
    }
}
