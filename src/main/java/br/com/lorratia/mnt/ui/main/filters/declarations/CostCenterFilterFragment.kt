/*
 * Supplies the cost-center parts of the generic entity filter screen: the title and hint strings,
 * an adapter, and the Realm results to list. The default listing and the search both start from
 * AllCostCenters(true), so a search only narrows that same base query. Subclasses choose what a
 * click does by implementing onCostCenterClick.
 */
package br.com.lorratia.mnt.ui.main.filters.declarations

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.repositories.cost.center.specifications.AllCostCenters
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.main.filters.EntityFilterFragment
import br.com.lorratia.mnt.ui.main.filters.ObservableEntityAdapter

import io.realm.Realm
import io.realm.RealmResults

abstract class CostCenterFilterFragment : EntityFilterFragment<CostCenter>() {

    override fun makeToolbarTitle() = requireContext().getString(R.string.cost_center)
    override fun makeSearchHint() = requireContext().getString(R.string.search_cost_center)

    override fun makeAdapterInstance(): ObservableEntityAdapter<CostCenter> {
        return OrderCostCenterFilterAdapter(::onCostCenterClick)
    }

    override fun makeDefaultFetch(realm: Realm): RealmResults<CostCenter> {
        return AllCostCenters(true).fetchResult(realm)
    }

    override fun makeSearchQuery(realm: Realm, query: String): RealmResults<CostCenter> {
        // makeQuery returns a query that has not run yet; the repository helper adds conditions
        // for the typed text, and findAll then runs it.
        return AllCostCenters(true).makeQuery(realm)
            .let { CostCenterRepository.applySearchByCodeAndName(it, query) }
            .findAll()
    }

    abstract fun onCostCenterClick(costCenter: CostCenter, isMarked: Boolean)
}
