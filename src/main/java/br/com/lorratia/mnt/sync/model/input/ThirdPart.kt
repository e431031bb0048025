/*
 * Persisted Realm record carrying a code, name, store and blocked flag.
 */
package br.com.lorratia.mnt.sync.model.input

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject

open class ThirdPart : RealmObject(), ICodeNamePair {
    /**
     * Unlike the other models, code has no primary key, so duplicate codes are not rejected.
     */
    override lateinit var code: String
    override lateinit var name: String

    lateinit var store: String
    var blocked = false
}
