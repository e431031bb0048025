/*
 * Realm-persisted equipment record keyed by its unique code, holding the name, cost- and
 * work-center details, location text, blocked state and attached counters, and exposing code and
 * name through ICodeNamePair.
 */
package br.com.lorratia.mnt.sync.model

import br.com.lorratia.mnt.sync.model.base.ICodeNamePair
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Equipment : RealmObject(), ICodeNamePair {
    @PrimaryKey override lateinit var code: String
    override lateinit var name: String
    @Suppress("unused") var barCode: String? = null
    @Suppress("unused") var familyCode: String? = null
    var hasImage: Boolean = false
    lateinit var costCenter: String
    @Suppress("unused") var costCenterName: String? = null
    @Suppress("unused") var workCenterCode: String? = null
    @Suppress("unused") var workCenterName: String? = null
    var location: Boolean? = null
    var localization: String? = null
    /**
     * Starts as an empty list, so reading counters before any assignment never yields null.
     */
    var counters: RealmList<Counter> = RealmList()
    var blocked: Boolean = false
    @Suppress("unused") var finishOrderCounters: Int? = null

    // Copies the given counters into a new RealmList
    fun setCounters(counters: List<Counter>) {
        // Because a new list is built, later changes to the caller's List do not reach counters,
        // and the previous RealmList is replaced rather than appended to.
        val list = RealmList<Counter>()
        list.addAll(counters)
        this.counters = list
    }
}
