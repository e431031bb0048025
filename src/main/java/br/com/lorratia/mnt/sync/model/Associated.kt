/*
 * Realm record pairing an associated value with an occurrence; both are required non-null.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class Associated : RealmObject() {

    @Required
    lateinit var associated: String
    @Required
    lateinit var occurrence: String

}
