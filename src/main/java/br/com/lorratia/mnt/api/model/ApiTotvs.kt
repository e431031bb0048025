package br.com.lorratia.mnt.api.model

/**
 * One page of the branch search. A null code on the first item means that no branch is set up
 * for the user.
 */
data class ApiTotvs(
    val items: List<Item>,

    val hasNext: Boolean
) {
    data class Item(
        val enterpriseGroup: String,

        val code: String?,

        val description: String,

        val title: String
    )
}
