package br.com.lorratia.mnt.api.model

/**
 * Device removal sent to the portal; id is the enterprise e-mail that ends the URL. deviceModel
 * is not sent.
 */
data class ExcludeDeviceModel(
    val id: String?,

    val token: String?,

    val username: String?,

    val deviceModel: String?,

    val deviceId: String?
)
