package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A functional location, the counterpart of Equipment. path is the location's place in the
 * location tree.
 */
open class Location : RealmObject(), ICodeNamePair {
    @PrimaryKey override lateinit var code: String
    override lateinit var name: String
    var location: Boolean? = null
    var localization: String? = null
    var workCenterCode: String? = null
    var workCenterName: String? = null
    var costCenterCode: String? = null
    var costCenterName: String? = null
    var costCenter: String? = null
    var blocked: Boolean = false
    var hasImage: Boolean = false
    var parent: String? = null
    var path: String? = null
}
