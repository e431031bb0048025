/*
 * Stores an order code in Realm, one row per code because the code is the primary key.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OrderPendingOperation: RealmObject() {

    @PrimaryKey
    lateinit var orderCode: String

}
