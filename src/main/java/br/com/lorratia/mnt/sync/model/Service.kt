/*
 * Stores a service in Realm, keyed by its code. Its code and name satisfy ICodeNamePair, and it
 * also has a type and a blocked flag that defaults to false.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Service: RealmObject(), ICodeNamePair {

    @PrimaryKey
    override lateinit var code: String
    override lateinit var name: String
    lateinit var type: String
    var blocked = false

}
