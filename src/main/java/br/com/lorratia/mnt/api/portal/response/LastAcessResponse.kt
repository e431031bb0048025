/*
 * Holds a portal reply made of an error flag and a string payload.
 */
package br.com.lorratia.mnt.api.portal.response

data class LastAcessResponse(
    val hasError: Boolean,
    val data: String,
)
