/*
 * Narrows a Realm query to records whose field equals any of the listed filter values.
 */
package br.com.lorratia.mnt.business.model.filters

import io.realm.RealmObject
import io.realm.RealmQuery

fun <T : RealmObject> List<FilterValue>.joinEqWithOr(field:String, query: RealmQuery<T>): RealmQuery<T> {
    var query = query
    // The group opens with alwaysFalse so that every value can be appended with or(). For the
    // values A and B this gives (false OR field==A OR field==B), and an empty list gives a group
    // that matches nothing.
    query = query.beginGroup().alwaysFalse()
    for (value in this) {
        query = query.or().equalTo(field, value.value)
    }
    return query.endGroup()
}
