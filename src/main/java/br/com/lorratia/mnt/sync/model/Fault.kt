/*
 * Realm-stored fault whose code is the primary key, so each code maps to one row, with a name and
 * a blocked flag defaulting to false.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Fault : RealmObject(), ICodeNamePair {
    @PrimaryKey override lateinit var code: String
    override lateinit var name: String
    var blocked: Boolean = false
}
