/*
 * Provides helpers for an Android app: looking up a scanned barcode in the local Realm database,
 * storing and clearing session values in AppPreferences, getting access tokens from the gateway,
 * fetching images, checking connectivity, finding a completed input and reading the app version.
 * The token calls run blocking OkHttp requests, so they hold the calling thread until they finish.
 * tokenRefreshCall first posts the stored refresh token. If the gateway reports an error or the
 * call throws, it falls back to callByAuthentication. That function logs in again through
 * mingleAuthentication with the current user's stored credentials and saves the whole token set.
 */
package br.com.lorratia.mnt.business.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.widget.Toast

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.model.MingleAuthenticateResponse
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.business.model.holder.InputHolder
import br.com.lorratia.mnt.business.model.holder.InputListHolder
import br.com.lorratia.mnt.business.model.holder.LaborHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.model.holder.ToolHolder
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.CurrentRoute
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.synchronizer.Connection
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor

import com.google.gson.Gson

import io.realm.Realm
import io.realm.kotlin.where

import java.util.concurrent.TimeUnit

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Request code the barcode screen is started with; loadEquipment ignores results that carry any
 * other code.
 */
const val BARCODE_SCREEN_EQUIPMENT = 150

/**
 * Proceeds only when requestCode matches, the result is RESULT_OK and the "value" extra is
 * present; it then takes the first Equipment whose barCode equals that text. It shows a toast and
 * returns null when nothing matches, or when counterOnly is set and the equipment has no counters.
 * Every other mismatch returns null without a message.
 */
fun loadEquipment(requestCode: Int, resultCode: Int, data: Intent?, context: Context, counterOnly: Boolean): EquipmentHolder? {
    val realm = Realm.getDefaultInstance()
    val code = data?.getStringExtra("value")

    if (requestCode == BARCODE_SCREEN_EQUIPMENT && resultCode == Activity.RESULT_OK) {
        if(code != null) {

            val equipment = realm.where<Equipment>()
                .equalTo("barCode", code)
                .findFirst()
            // The holder is built before the Realm is closed on the next line, because the managed
            // Equipment object can no longer be read once its Realm is closed.
            val equipmentHolder = if(equipment != null) EquipmentHolder.fromEquipment(equipment) else null
            realm.close()

            if (equipmentHolder == null) {
                Toast.makeText(context, context.getString(R.string.equipment_not_found) + " : " + code, Toast.LENGTH_LONG).show()
                return null
            }
            else if (counterOnly && equipmentHolder.counters.isEmpty()) {
                Toast.makeText(context, R.string.no_counter, Toast.LENGTH_LONG).show()
                return null
            }
            return equipmentHolder
        }
    }
    // Reached when the request code or result differs or the extra is missing; the lookup branch
    // closes the Realm on its own path.
    realm.close()
    return null
}

/**
 * Drops tokens and ids, returns the route to service orders, resets lastSync to "0" and clears the
 * playing order; mingleAlias and gatewayAddress are kept.
 */
fun clearPreferences(){
    with (AppPreferences.shared()) {
        accessToken = null
        refreshToken = null
        setId = null
        muserId = null
        clientId = null
        currentRoute = CurrentRoute.SERVICE_ORDERS
        lastSync = "0"
        playingOrderCode = null
    }
}

fun saveTokenRefresh (newToken: String) {
    AppPreferences.shared().accessToken = newToken
}

/**
 * An exception while reading the response is only printed, so any fields assigned before it stay
 * written.
 */
fun saveTokenFull (
    responseMingle: MingleAuthenticateResponse
) {
    try {
        AppPreferences.shared().run {
            accessToken = responseMingle.accessToken
            refreshToken = responseMingle.refreshToken
            setId = responseMingle.set.id
            muserId = responseMingle.muser.id
            clientId = responseMingle.client.id
        }

    } catch (e : java.lang.Exception) {
        e.printStackTrace()
    }
}

/**
 * Sends an empty string for any stored id or refresh token that is missing. On success only
 * accessToken is replaced. A reply with error set, or any exception from the connection, the HTTP
 * status or parsing, leads to a full login, and that login's failure propagates to the caller.
 */
fun tokenRefreshCall(){

    val pref = AppPreferences.shared()
    try {

        val formBodyBuilder = FormBody.Builder()
            .add("_app", "YOUR_MINGLE_APP_ID")
            .add("_client", pref.clientId ?: "")
            .add("_set", pref.setId ?: "")
            .add("_muser", pref.muserId ?: "")
            .add("rtoken", pref.refreshToken ?: "")
            .build()

        val request = Request.Builder().post(formBodyBuilder)
            .url("${pref.gatewayAddress}auth/app/refresh").build()

        val jsonStr = getResponseBody(request, "Refresh error: connection")

        val response = Gson().fromJson(jsonStr, MingleAuthenticateResponse::class.java)

        if (response.error == null) {
            saveTokenRefresh(response.accessToken)
        }
        else{
            // Refresh rejected: authenticate again with the stored credentials
            callByAuthentication(pref)
        }
    }
    catch (e: Exception){
        callByAuthentication(pref)
    }
}

/**
 * Uses the session user's login and password and the stored alias, or an empty alias if none is
 * stored. A missing user or a failed login is rethrown with the "Token authentication error"
 * prefix added again.
 */
private fun callByAuthentication (
    pref : AppPreferences
) {

    try {
        val usr = SessionService.currentUser() ?: throw Exception("Token auth error: usuário não localizado")
        val login = usr.userAuth
        val password = usr.password
        val alias = pref.mingleAlias ?: ""

        mingleAuthentication(login, password, alias)

    } catch (e: Exception) {
        throw Exception("Token authentication error: ${e.message}")
    }
}

fun saveMingleAlias (aliasMingle: String) {
    AppPreferences.shared().mingleAlias = aliasMingle
}

/**
 * Posts the credentials, alias, device model and app id to the authenticate endpoint. A non-null
 * error in the reply is thrown; otherwise the tokens and ids are saved and true is returned, so
 * the function never returns false. Every failure surfaces as an Exception whose message starts
 * with "Token authentication error".
 */
@Throws(Exception::class)
fun mingleAuthentication (
    userAuth: String,
    password: String,
    aliasMingle: String
): Boolean {

    try {

        val body = FormBody.Builder()
            .add("login", userAuth)
            .add("password", password)
            .add("alias", aliasMingle)
            .add("device_id", Build.MODEL)
            .add("app_id", "YOUR_MINGLE_APP_ID")
            .build()
        val request = Request.Builder().post(body).url("${AppPreferences.shared().gatewayAddress}auth/app/authenticate").build()
        val jsonStr = getResponseBody(request, "Authenticate error: connection")

        val mingleAuthenticateResponse = Gson().fromJson(jsonStr, MingleAuthenticateResponse::class.java)

        mingleAuthenticateResponse.error?.let {
            throw Exception("Token authentication error: $it")
        }

        saveTokenFull(
            MingleAuthenticateResponse(
                mingleAuthenticateResponse.accessToken,
                mingleAuthenticateResponse.refreshToken,
                mingleAuthenticateResponse.set,
                mingleAuthenticateResponse.muser,
                mingleAuthenticateResponse.client,
                null
            )
        )
        return true

    } catch (e: Exception) {
        throw Exception("Token authentication error: ${e.message}")
    }
}

/**
 * Builds a new client with 120-second connect and read timeouts and returns the body as text. A
 * non-2xx status throws with the HTTP status message. Every exception is rethrown as a plain
 * Exception that keeps only the message.
 */
@Throws(Exception::class)
private fun getResponseBody(request: Request, errorMsg: String): String {

    try {
        val response = OkHttpClient.Builder()
            .connectTimeout(120L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .addInterceptor(Connection.loggingInterceptor)
            .build().newCall(request).execute()

        if (response == null) {
            throw Exception(errorMsg)
        }

        if (!response.isSuccessful) {
            response.close()
            throw Exception(response.message())
        }

        return response.body()!!.string()

    } catch (e: Exception) {
        throw Exception(e.message)
    }
}

/**
 * onSuccess receives the still-open response and is responsible for closing it. A failed status
 * closes the response before onError runs. An exception, including one thrown inside onSuccess,
 * also triggers onError.
 */
fun requestImageMingle(url: String, onSuccess: (Response) -> Unit, onError: () -> Unit) {
    try {
        val req = Request.Builder().url(url).build()
        val res = Connection.defaultBuilder()
            .addInterceptor(MntRequestInterceptor())
            .addInterceptor(Connection.loggingInterceptor)
            .build().newCall(req).execute()

        if (res.isSuccessful) {
            onSuccess(res)
        } else {
            res.close()
            onError()
        }

    } catch (e: Exception) {
        onError()
    }
}

fun hasInternet(context: Context): Boolean {
    // On API 23 and up, the device counts as online only when the active network has Wi-Fi,
    // cellular or VPN transport, so other transports return false. This checks the transport only,
    // not whether the internet can actually be reached.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        connectivity.activeNetwork?.let { network ->
            connectivity.getNetworkCapabilities(network)?.let { networkCapabilities ->
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        }
        return false
    } else {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = cm.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}

/**
 * Both functions take a Context on the JVM, so the extension gets its own JVM name to avoid a
 * signature clash.
 */
@JvmName("contextHasInternet")
fun Context.hasInternet(): Boolean = hasInternet(this)

/**
 * Returns the first holder with isDone set, searching in merge order: products, labors,
 * thirdParts, specialities, tools. A key that repeats across maps keeps its first position but
 * takes the later map's value. Holders that are not one of the four checked types never match, and
 * a null list returns null.
 */
fun findInputDone(listHolder: InputListHolder?): InputHolder? {
    listHolder?.let {
        val holders = linkedMapOf<String?, InputHolder>().apply {
            putAll(it.products)
            putAll(it.labors)
            putAll(it.thirdParts)
            putAll(it.specialities)
            putAll(it.tools)
        }
        holders.values.find { item ->
            when(item) {
                is LaborHolder -> item.isDone
                is ToolHolder -> item.isDone
                is ProductHolder -> item.isDone
                is ThirdPartHolder -> item.isDone
                else -> {
                    false
                }
            }
        }?.let {
            return it
        }
    }
    return null
}

/**
 * Returns "0.0.0" when the package manager cannot find the app's own package.
 */
fun getAppVersion(context: Context) : String {
    return try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        info.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        "0.0.0"
    }
}
