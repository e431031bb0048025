/*
 * Views expose a read-only, non-null presenter of type T.
 */
package br.com.lorratia.mnt.base.mvp

interface BaseView<T> {
    val presenter: T
}
