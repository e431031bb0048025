/*
 * Create or edit mode; toPendingOperation maps each to a one-letter code.
 */
package br.com.lorratia.mnt.business.enumerator

enum class ViewMode {
    Create,
    Edit
}

fun ViewMode.toPendingOperation(): String =
    when (this) {
        ViewMode.Create -> "C"
        ViewMode.Edit -> "U"
    }
