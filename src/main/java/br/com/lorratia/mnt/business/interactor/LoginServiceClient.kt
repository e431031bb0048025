/*
 * Lazily built OkHttp client from the Connection defaults, with connect and read timeouts each
 * raised to 120 seconds.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.sync.synchronizer.Connection
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal val client: OkHttpClient by lazy {
    Connection.defaultBuilder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()
}
