/*
 * Reads Location records from the default Realm and bundles each with its optional cost center and
 * work center into a LocationVO; it also writes counter values onto the Equipment found by code.
 * Lookups by code resolve both the Location and the Equipment that share that code, then hand off
 * to the private overload. There, a Filters object, adjusted by a caller lambda, decides which of
 * the two extra queries run. Each public method opens and closes its own Realm instance.
 */
package br.com.lorratia.mnt.repositories.equipment

import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.repositories.equipment.composed.models.LocationVO
import br.com.lorratia.mnt.repositories.equipment.specifications.EquipmentByCode
import br.com.lorratia.mnt.repositories.equipment.specifications.LocationCostCenter
import br.com.lorratia.mnt.repositories.equipment.specifications.LocationWorkCenter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery

class LocationRepository : RealmRepository<Location>() {

    companion object {

        /**
         * Wraps the two case-insensitive substring matches in a group so the OR stays confined
         * when the caller has already chained other conditions; for example, term "ab" matches
         * code "XAB1" or name "Slab".
         */
        fun applySearchByCodeAndName(query: RealmQuery<Location>, term: String): RealmQuery<Location> {
            val finalQuery = query
                .beginGroup()
                .contains("code", term, Case.INSENSITIVE).or()
                .contains("name", term, Case.INSENSITIVE)
                .endGroup()

            return finalQuery
        }

    }

    fun findLocationDataById(equipmentCode: String, mutateFilters: Filters.(Equipment) -> Unit = {}): LocationVO =
            Realm.getDefaultInstance().use {
                // Throws EntityNotFoundException when no Location has this code; the Equipment
                // with the same code may be absent, and then the caller's lambda is skipped and
                // the filters keep their defaults.
                val location = it.where(Location::class.java).equalTo("code", equipmentCode).findFirst() ?: throw EntityNotFoundException()
                val equipment = EquipmentByCode(equipmentCode).fetchResult(it)
                // Adapts the Equipment-typed lambda to the Location-typed parameter: the Location
                // argument is ignored and the fetched equipment is passed instead.
                findLocationData(location) { equipment?.let { e -> mutateFilters(e) } }
            }

    fun findLocationData(location: Location, mutateFilters: Filters.(Location) -> Unit = {}): LocationVO =
            Realm.getDefaultInstance().use {
                findLocationData(it, location, mutateFilters)
            }

    private fun findLocationData(realm: Realm, location: Location, mutateFilters: Filters.(Location) -> Unit = {}): LocationVO {
        // The caller's lambda runs on a fresh Filters before any query, so its flags decide which
        // lookups below happen.
        val filters = Filters().apply {
            mutateFilters(this, location)
        }

        // A skipped lookup leaves that field null in the LocationVO rather than failing.
        val costCenter = if (filters.fetchCostCenter) LocationCostCenter(location).fetchResult(realm) else null
        val workCenter = if (filters.fetchWorkCenter) LocationWorkCenter(location).fetchResult(realm) else null

        return LocationVO(location, costCenter, workCenter)
    }

    fun updateCounters(code: String, counters: List<CounterHolder>) {
        Realm.getDefaultInstance().use {
            // Counter writes happen inside this transaction; a missing Equipment throws on the !!
            // before anything is committed.
            it.beginTransaction()

            // Stored counters are matched to the given holders by position
            EquipmentByCode(code).fetchResult(it)!!.counters.forEachIndexed { index, counter ->
                counter.value = counters[index].value
                // A holder list shorter than the stored counters throws on indexing; extra holders
                // are ignored.
                counter.date = counters[index].date
            }

            it.commitTransaction()
        }
    }
}
