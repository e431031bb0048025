package br.com.lorratia.mnt.sync.model.service.request

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * workCenter is the code; costCenter is the code of the cost center it belongs to.
 */
open class WorkCenter : RealmObject() {
    @PrimaryKey
    lateinit var workCenter: String
    var costCenter: String? = null
    lateinit var name: String
    var blocked: Boolean = false
}
