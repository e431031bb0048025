/*
 * Pairs a numeric error code with its message for error responses.
 */
package br.com.lorratia.mnt.api.webservice.model.error

data class ResponseError(val errorCode: Int, val errorMessage: String)
