/*
 * Loads equipment by code and optionally attaches its cost center and work center into an
 * EquipmentVO, and overwrites stored counter values. Public lookups open the default Realm, run
 * the private findEquipmentData on it, and close it when done. Callers choose which related
 * records are fetched by setting flags on a Filters instance inside the lambda, which also
 * receives the equipment.
 */
package br.com.lorratia.mnt.repositories.equipment

import br.com.lorratia.mnt.base.data.EntityNotFoundException
import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.repositories.equipment.composed.models.EquipmentVO
import br.com.lorratia.mnt.repositories.equipment.specifications.EquipmentByCode
import br.com.lorratia.mnt.repositories.equipment.specifications.EquipmentCostCenter
import br.com.lorratia.mnt.repositories.equipment.specifications.EquipmentWorkCenter
import br.com.lorratia.mnt.sync.model.Equipment

import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery

class EquipmentRepository : RealmRepository<Equipment>() {

    @Throws(EntityNotFoundException::class)
    fun findEquipmentDataById(
        equipmentCode: String,
        mutateFilters: Filters.(Equipment) -> Unit = { _ -> }
    ): EquipmentVO {
        // Throws EntityNotFoundException when no equipment has this code; otherwise delegates with
        // the same open realm.
        return Realm.getDefaultInstance().use { realm ->
            (realm.where(Equipment::class.java)
                .equalTo("code", equipmentCode)
                .findFirst()
                ?: throw EntityNotFoundException())
                .let { equipment -> findEquipmentData(realm, equipment, mutateFilters) }
        }
    }

    fun findEquipmentData(
        equipment: Equipment,
        mutateFilters: Filters.(Equipment) -> Unit = { _ -> }
    ): EquipmentVO {
        return Realm.getDefaultInstance().use { realm ->
            findEquipmentData(realm, equipment, mutateFilters)
        }
    }

    private fun findEquipmentData(
        realm: Realm,
        equipment: Equipment,
        mutateFilters: Filters.(Equipment) -> Unit = { _ -> }
    ): EquipmentVO {
        // Filters start with both flags false, so the default lambda yields a VO with null cost
        // center and work center; passing { fetchCostCenter = true } fills only the cost center.
        return Filters()
            .apply { mutateFilters(equipment) }
            .let { filters ->
                val costCenter = if (filters.fetchCostCenter) {
                    EquipmentCostCenter(equipment).fetchResult(realm)
                } else null
                val workCenter = if (filters.fetchWorkCenter) {
                    EquipmentWorkCenter(equipment).fetchResult(realm)
                } else null
                EquipmentVO(equipment, costCenter, workCenter)
            }
    }

    fun updateCounters(code: String, counters: List<CounterHolder>) {
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            // Counters are matched by position: the stored equipment's i-th counter takes the
            // value and date of counters[i], so the list needs at least as many entries; a missing
            // code fails on !!.
            EquipmentByCode(code).fetchResult(realm)!!.counters.forEachIndexed { i, counter ->
                counter.value = counters[i].value
                counter.date = counters[i].date
            }
            realm.commitTransaction()
        }
    }

    companion object {

        /**
         * Any linked counter whose name contains the term also makes the equipment match.
         */
        fun applySearchByCodeAndName(query: RealmQuery<Equipment>, term: String) =
            query.beginGroup()
                .contains("code", term, Case.INSENSITIVE)
                .or()
                .contains("name", term, Case.INSENSITIVE)
                .or()
                .contains("counters.name", term, Case.INSENSITIVE)
                .endGroup()

    }

}
