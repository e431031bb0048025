// Stand-in for io.realm.kotlin.where (realm-android-kotlin-extensions 10.15.1).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

/**
 * Bound to RealmObject, unlike the library's version, which accepts any RealmModel.
 */
inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = this.where(T::class.java)
