/*
 * Saved settings for sorting and filtering orders, stored as a Realm object under the default
 * primary key ORDER. Enum choices are kept as their name strings, and each multi-choice criterion
 * is a list of FilterValue entries.
 */
package br.com.lorratia.mnt.business.model.filters

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OrderFilter : RealmObject() {
    @PrimaryKey var key = "ORDER"
    /**
     * Holds the name of an OrderFilterOrderBy constant as text; the default, RECENT, matches one
     * of them.
     */
    var orderBy = "RECENT"
    var excludeDelayed: Boolean = false
    /**
     * Each list starts empty; its entries are FilterValue strings, which suit joinEqWithOr.
     */
    var types = RealmList<FilterValue>()
    var typesOfService = RealmList<FilterValue>()
    /**
     * Holds the name of an OrderOpeningDateType constant, ALL by default; the start and end dates
     * below start out null.
     */
    var openingDateType = "ALL"
    var openingDateStart: String? = null
    var openingDateEnd: String? = null
    var equipments = RealmList<FilterValue>()
    var locations = RealmList<FilterValue>()
    var costCenters = RealmList<FilterValue>()
    var services = RealmList<FilterValue>()

    /**
     * Constant string keys made available to callers; no field in this class reads them.
     */
    companion object {
        const val IS_ACTIVE = "is_active"
        const val DATE_FILTER = "date_filter"
        const val ORDER_BY = "order_by"
    }
}
