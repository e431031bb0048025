/*
 * Shows live Realm CostCenter results in a picker RecyclerView that can be filtered. The base
 * adapter is built with autoUpdate set to true, so it refreshes rows as the underlying results
 * change. doQuery swaps in a subset filtered by CostCenterRepository, and clearQuery puts the full
 * collection back. A tap on a row sends its bound cost center to the contract's onItemSelected.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.cost.center.CostCenterRepository
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class CostCenterAdapter(private val contract: SelectableItemContract<CostCenter>, private val collection: RealmResults<CostCenter>)
    : RealmRecyclerViewAdapter<CostCenter, CostCenterAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)
        return ViewHolder(this.contract, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The assertion throws if the adapter returns no item for this position.
        val item = getItem(position)!!
        holder.bindData(item)
    }

    fun clearQuery() {
        updateData(collection)
    }

    /**
     * Filtering always starts from the original collection, not from what is currently shown. So
     * typing "ab" and then "a" shows every match for "a", not only a subset of the "ab" results.
     */
    fun doQuery(query: String) {
        val dQuery = collection.where()
        updateData(CostCenterRepository.applySearchByCodeAndName(dQuery, query).findAll())
    }

    class ViewHolder(private val contract: SelectableItemContract<CostCenter>, val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The listener is attached once per holder and reads costCenter when clicked, so it
         * follows whatever bindData set last. A click before any bind would hit the uninitialised
         * lateinit property.
         */
        init {
            view.setOnClickListener {
                contract.onItemSelected(this.costCenter)
            }
        }

        lateinit var costCenter: CostCenter
        fun bindData(costCenter: CostCenter) {
            this.costCenter = costCenter
            view.findViewById<TextView>(R.id.picker_item_code).text = costCenter.code
            view.findViewById<TextView>(R.id.picker_item_name).text = costCenter.name
        }
    }
}
