/*
 * Stores a permission in Realm, keyed by its unique key, with a description that defaults to
 * empty.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PortalPermission: RealmObject() {

    @PrimaryKey
    lateinit var key: String

    var description: String = ""

}
