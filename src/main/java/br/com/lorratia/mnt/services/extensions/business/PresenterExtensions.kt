/*
 * Parses a failed Retrofit response's error body into a ResponseError with Gson. Any failure,
 * including a missing body or unparsable content, is reported to Sentry and logged, and yields
 * null.
 */
package br.com.lorratia.mnt.services.extensions.business

import br.com.lorratia.mnt.api.webservice.model.error.ResponseError

import com.google.gson.Gson

import io.sentry.Sentry

import retrofit2.Response

import timber.log.Timber

fun Gson.recoverHttpError(error: Response<*>): ResponseError? {
    return try {
        val errorBody = error.errorBody()!!
        fromJson(errorBody.string(), ResponseError::class.java)
    } catch (e: Throwable) {
        Sentry.captureException(e)
        Timber.e(e, "Error trying to recover from http error")
        null
    }
}
