/*
 * Realm-stored executor, unique by its primary-key field, with optional name and email and a
 * blocked flag.
 */
package br.com.lorratia.mnt.sync.model.service.request

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * executor is the code.
 */
open class Executor : RealmObject() {
    @PrimaryKey
    lateinit var executor: String
    var name: String? = null
    var email: String? = null
    var blocked: Boolean = false
}
