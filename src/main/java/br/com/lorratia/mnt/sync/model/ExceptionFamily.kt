/*
 * Realm record pairing a family with an occurrence; @Required makes Realm reject null in both
 * fields.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class ExceptionFamily : RealmObject() {
    @Required lateinit var family: String
    @Required lateinit var occurrence: String
}
