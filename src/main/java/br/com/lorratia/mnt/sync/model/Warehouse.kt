package br.com.lorratia.mnt.sync.model

import io.realm.RealmObject

/**
 * One row per warehouse code and product pair.
 */
open class Warehouse : RealmObject() {
    lateinit var code: String
    lateinit var product: String
}
