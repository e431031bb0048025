/*
 * Holds an error's name and message as a plain data pair.
 */
package br.com.lorratia.mnt.api.model

data class ErrorApiTotvs(
    val name: String,

    val message: String
)
