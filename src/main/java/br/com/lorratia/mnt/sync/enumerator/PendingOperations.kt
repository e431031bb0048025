/*
 * String codes for pending create, update or delete operations, or none.
 */
package br.com.lorratia.mnt.sync.enumerator

object PendingOperations {
    const val CREATE = "C"
    const val UPDATE = "U"
    const val DELETE = "D"
    const val NONE = "NONE"
}
