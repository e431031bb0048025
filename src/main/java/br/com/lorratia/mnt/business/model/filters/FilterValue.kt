/*
 * Realm-stored wrapper around a single string, so that multi-choice filter selections can be kept
 * in RealmList fields.
 */
package br.com.lorratia.mnt.business.model.filters

import io.realm.RealmObject

open class FilterValue : RealmObject {
    lateinit var value: String

    /**
     * Realm needs a constructor with no arguments to build instances; application code should call
     * the one that takes a value.
     */
    @Deprecated("Realm exclusive constructor, use the other one")
    constructor()

    constructor(value: String) {
        this.value = value
    }
}
