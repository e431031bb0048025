/*
 * Realm model for a picture linked to a service, with indexed id and status flags and an integer
 * picture kind.
 */
package br.com.lorratia.mnt.business.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.Required

open class ServicePicture : RealmObject() {
    @Index
    @Required
    lateinit var localServiceId: String
    @Index
    var serviceId: String? = null
    @Index
    var id: String? = null
    @Index
    var isOffline = false
    @Index
    var isDeleted = false
    var url: String? = null
    @Required
    var fsPath: String? = null
    /**
     * Holds one of the PROBLEM, SOLUTION or SIGNATURE codes and defaults to PROBLEM.
     */
    @PictureTypeDef
    var type: Int = PROBLEM
    var isOwner: Boolean = true
}
