/*
 * Presenters hold a mutable, nullable reference to their view of type T.
 */
package br.com.lorratia.mnt.base.mvp

interface BasePresenter<T> {
    var view : T?
}
