/*
 * Mutable data holder pairing a plan and code with a nullable reason.
 */
package br.com.lorratia.mnt.datasource.model

data class CancelModel (
    var plan: String,
    var code: String,
    var reason: String?
)
