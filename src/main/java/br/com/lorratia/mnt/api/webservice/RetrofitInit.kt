/*
 * Builds a single Retrofit setup for the stored web service address and hands out WebServiceAPI
 * implementations. Fields initialize in declaration order: the HTTP client first, then the
 * address, then the Retrofit instance built from both.
 */
package br.com.lorratia.mnt.api.webservice

import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class RetrofitInit {

    /**
     * Connect and read limits are three minutes each, and every request passes through
     * MntRequestInterceptor first.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(MntRequestInterceptor())
        .connectTimeout(180, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * The !! throws at construction if no address is stored. A slash is appended because Retrofit
     * rejects base URLs without one, so a value ending in api becomes api/.
     */
    private val address: String = AppPreferences.shared().webserviceAddress!!.let {
        return@let if (!it.endsWith("/")) "$it/" else it
    }
    private val retrofit = Retrofit.Builder()
        .baseUrl(address)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun service(): WebServiceAPI = retrofit.create(WebServiceAPI::class.java)
}
