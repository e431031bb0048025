/*
 * Registers networking bindings for Koin: a single shared Gson and a single OkHttpClient, plus a
 * factory that builds a Retrofit-backed WebServiceAPI each time one is requested. Because the
 * factory reads the base URL from AppPreferences at resolution time, a changed address is used by
 * the next injection, while the client and Gson stay the same.
 */
package br.com.lorratia.mnt.base.di

import br.com.lorratia.mnt.api.webservice.WebServiceAPI
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.sync.synchronizer.Connection
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val netModule = module{

    single{ createGson() }
    single{ createDefaultOKHttpBuilder()}
    single{AppPreferences.shared()}

    factory{

        // The !! throws at resolution if no webservice address is stored, so it must be set before
        // WebServiceAPI is injected.
        var webserviceUrl = get<AppPreferences>().webserviceAddress!!

        // Retrofit requires the base URL to end with a slash
        if(!webserviceUrl.endsWith("/"))
            webserviceUrl += "/"

        createRetrofitService<WebServiceAPI>(
                get<Gson>(),
                get<OkHttpClient>(),
                webserviceUrl
        )
    }


}

fun createGson(): Gson {
    val builder = GsonBuilder()
    // This pattern governs both writing and parsing Date fields through every Retrofit call
    // sharing this Gson.
    builder.setDateFormat("yyyyMMdd HH:mm")
    val ret = builder.create()

    return ret
}

private fun createDefaultOKHttpBuilder(): OkHttpClient {
    // The interceptor sits on the shared client, so it applies to every request made through
    // WebServiceAPI.
    return Connection.defaultBuilder().addInterceptor(MntRequestInterceptor()).build()
}

inline fun <reified T> createRetrofitService(
        gson: Gson,
        okHttpClient: OkHttpClient,
        url: String): T {

    val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .client (okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    // Reified T lets the call site's interface type be passed to Retrofit as a Java class.
    return retrofit.create(T::class.java)
}
