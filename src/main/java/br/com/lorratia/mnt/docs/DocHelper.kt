/*
 * Groups string constants: two document type values, order and request, and seven key names.
 */
package br.com.lorratia.mnt.docs

object DocHelper {

    const val DOC_TYPE_ORDER = "order"
    const val DOC_TYPE_REQUEST = "request"

    const val DOC_KEY_PROTHEUS = "keyProtheus"
    const val DOC_BASE_TYPE = "baseType"
    const val DOC_BASE_CODE = "baseCode"
    const val DOC_BASE_CODE_LOCAL = "baseCodeLocal"
    const val DOC_PATH_LOCAL = "pathLocal"
    const val DOC_IS_DELETED = "isDeleted"
    const val DOC_IS_OFFLINE = "isOffline"

}
