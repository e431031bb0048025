package br.com.lorratia.mnt.business.util

/**
 * A value that can be replaced after capture, e.g. from inside a callback. Reading it before any
 * value was set gives null even when T is non-null, like an unset lateinit property.
 */
class Mutable<T>() {

    private var current: Any? = null

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() = current as T
        set(value) {
            current = value
        }

    constructor(value: T) : this() {
        this.value = value
    }
}
