/*
 * Plugs equipment into the generic entity filter screen by giving it strings, an adapter and the
 * Realm results it shows. The title and the search hint here share one string resource. Search
 * reuses the AllEquipments(true) query that the default fetch runs, adds the text filter, and then
 * lets findAll execute it.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.equipment.EquipmentRepository
import br.com.lorratia.mnt.repositories.equipment.specifications.AllEquipments
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.ui.main.filters.EntityFilterFragment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

import io.realm.Realm
import io.realm.RealmResults

abstract class EquipmentFilterFragment : EntityFilterFragment<Equipment>() {

    override fun makeToolbarTitle() = requireContext().getString(R.string.equipment)
    override fun makeSearchHint() = requireContext().getString(R.string.equipment)

    override fun makeAdapterInstance(): ObservableEntityAdapter<Equipment> {
        // The reference to onEquipmentClick is bound to this fragment, so the adapter's listener
        // calls reach whichever subclass implements the abstract handler.
        return OrderEquipmentFilterAdapter(::onEquipmentClick)
    }

    override fun makeDefaultFetch(realm: Realm): RealmResults<Equipment> {
        return AllEquipments(true).fetchResult(realm)
    }

    override fun makeSearchQuery(realm: Realm, query: String): RealmResults<Equipment> {
        return AllEquipments(true).makeQuery(realm)
            .let { EquipmentRepository.applySearchByCodeAndName(it, query) }
            .findAll()
    }

    abstract fun onEquipmentClick(equipment: Equipment, isMarked: Boolean)
}
