package br.com.lorratia.mnt.sync.model.service.request

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Type of a service request; serviceType is its code.
 */
open class ServiceType : RealmObject() {
    @PrimaryKey
    lateinit var serviceType: String
    lateinit var name: String
    var blocked: Boolean = false
    var responsible: String? = null
}
