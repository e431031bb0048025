/*
 * Realm checklist row whose code, order, plan and task must be non-null in the schema, while
 * worker may stay null.
 */
package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject
import io.realm.annotations.Required

open class Checklist : RealmObject() {
    var blocked: Boolean = false

    @Required
    lateinit var code: String
    @Required
    lateinit var order: String
    @Required
    lateinit var plan: String

    @Required
    lateinit var task: String

    var worker: String? = null

}
