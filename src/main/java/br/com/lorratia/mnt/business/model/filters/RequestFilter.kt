/*
 * Saved settings for sorting and filtering requests, stored in Realm under the default primary key
 * REQUEST. Sort and date choices are kept as enum names in strings, and each multi-choice
 * criterion is a list of FilterValue entries.
 */
package br.com.lorratia.mnt.business.model.filters

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RequestFilter : RealmObject() {
    @PrimaryKey var key: String = "REQUEST"
    /**
     * Holds the name of a RequestFilterOrderBy constant; the default, RECENT, is one of its four
     * choices.
     */
    var orderBy: String = "RECENT"
    /**
     * Each list starts empty; its entries are FilterValue strings, which suit joinEqWithOr.
     */
    var situations: RealmList<FilterValue> = RealmList()
    /**
     * Holds the name of a RequestOpeningType constant, ALL by default; the start and end dates
     * below start out null.
     */
    var openingDateType: String = "ALL"
    var openingDateStart: String? = null
    var openingDateEnd: String? = null
    var costCenters: RealmList<FilterValue> = RealmList()
    var serviceTypes: RealmList<FilterValue> = RealmList()
    var types: RealmList<FilterValue> = RealmList()
    var equipments: RealmList<FilterValue> = RealmList()
    var locations: RealmList<FilterValue> = RealmList()

    /**
     * Constant string keys made available to callers; no field in this class reads them.
     */
    companion object {
        const val IS_ACTIVE = "is_active"
        const val DATE_FILTER = "date_filter"
        const val ORDER_FILTER = "order_filter"
    }
}
