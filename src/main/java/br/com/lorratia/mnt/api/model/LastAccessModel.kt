package br.com.lorratia.mnt.api.model

/**
 * Last access sent to the portal; id is the enterprise e-mail that ends the URL.
 */
data class LastAccessModel(
    val username: String,

    val datetime: String,

    val id: String,

    val token: String
)
