/*
 * Persisted Realm record of a speciality, keyed uniquely by code, with a blocked flag.
 */
package br.com.lorratia.mnt.sync.model.input

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Speciality : RealmObject(), ICodeNamePair {
    @PrimaryKey
    override lateinit var code: String

    override lateinit var name: String
    /**
     * Defaults to false.
     */
    var blocked = false
}
