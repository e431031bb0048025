/*
 * Persisted Realm record of a tool, keyed uniquely by code, with a blocked flag defaulting to
 * false.
 */
package br.com.lorratia.mnt.sync.model.input

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Tool : RealmObject(), ICodeNamePair {
    @PrimaryKey
    override lateinit var code: String
    override lateinit var name: String
    var blocked = false
}
