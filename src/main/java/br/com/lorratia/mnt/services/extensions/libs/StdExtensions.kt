/*
 * Inline control-flow helpers. They branch on null, transform a value only when a predicate holds
 * and otherwise return it unchanged, or run a block only for true and give null for false.
 */
package br.com.lorratia.mnt.services.extensions.libs

inline fun <T, R> T?.fork(whenPresent: (T) -> R, whenAbsent: () -> R): R {
    return if (this == null) whenAbsent.invoke() else whenPresent.invoke(this)
}

inline fun <T> T.applyWhen(predicate: (T) -> Boolean, whenTrue: (T) -> T): T {
    return if (predicate.invoke(this)) whenTrue.invoke(this)
    else this
}

inline fun <T> T.letWhen(predicate: (T) -> Boolean, whenTrue: (T) -> T): T {
    return if (predicate.invoke(this)) whenTrue(this)
    else this
}

inline fun <T> Boolean.whenTrue(block: (Boolean) -> T?): T? {
    return if (this) block(true)
    else null
}
