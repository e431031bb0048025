/*
 * Realm-persisted form of a document, converted to and from DocHolder.
 */
package br.com.lorratia.mnt.docs

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.Required

open class DocRealm : RealmObject() {
    @Index
    @Required
    var baseCode: String? = null


    /**
     * Nome do documento
     */
    @Index
    var fileName: String = ""


    @Index
    var isOffline: Boolean = false

    @Index
    var isDeleted: Boolean = false

    var urlProtheus: String? = null

    var pathLocal: String = ""

    var extension: String = ""

    var keyProtheus: String = ""

    var baseType: String = ""

    var baseCodeLocal: String? = null
}
