/*
 * Realm cost center kept unique by its code primary key; warehouse is optional.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CostCenter : RealmObject() {

    var blocked: Boolean = false

    @PrimaryKey
    lateinit var code: String

    lateinit var name: String
    var warehouse: String? = null

}
