/*
 * Persisted Realm record of a product, keyed uniquely by its code.
 */
package br.com.lorratia.mnt.sync.model.input

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Product : RealmObject(), ICodeNamePair {
    @PrimaryKey
    override lateinit var code: String

    override lateinit var name: String

    /**
     * These lateinit strings must be assigned before they are read.
     */
    lateinit var unity: String
    lateinit var warehouse: String
    lateinit var tracking: String
    /**
     * Both flags default to false until set.
     */
    var addressing = false
    var blocked = false
}
