/*
 * Realm model of a code and name pair keyed by a unique code, with a blocked flag and an option
 * defaulting to false and zero.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Stage : RealmObject(), ICodeNamePair {

    @PrimaryKey
    override lateinit var code: String
    override lateinit var name: String
    var blocked: Boolean = false
    var option: Int = 0

}
