package br.com.lorratia.mnt.api.model

/**
 * One branch the user may enter. label joins description and title as "description / title".
 */
data class FilialProtheus(
    val enterpriseCode: String,

    val branchCode: String,

    val description: String,

    val title: String,

    val label: String
)
