package br.com.lorratia.mnt.api.model

/**
 * Answer of the gateway authentication and of the token refresh. error is null on success.
 */
data class MingleAuthenticateResponse(
    val accessToken: String,

    val refreshToken: String,

    val set: Id,

    val muser: Id,

    val client: Id,

    val error: String?
) {
    data class Id(val id: String)
}
