/*
 * Lists service types from a Realm result set as picker rows and passes a tapped row's item to the
 * selectable-item contract. The adapter keeps the unfiltered results it was built with. doQuery
 * swaps in a filtered query over them, and clearQuery swaps the originals back, both through
 * updateData. Auto-update is on, so Realm changes to the shown results refresh the list without
 * manual notifications.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.ServiceType
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class ServiceTypeAdapter(
        private val contract: SelectableItemContract<ServiceType>,
        private val collection: RealmResults<ServiceType>
) : RealmRecyclerViewAdapter<ServiceType, ServiceTypeAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // getItem is nullable, so the assertion makes a missing item throw here rather than bind a
        // blank row.
        val item: ServiceType = getItem(index)!!

        viewHolder.bindData(item)
    }

    fun clearQuery() {
        // This restores the full constructor results, undoing any earlier doQuery.
        updateData(this.collection)
    }

    fun doQuery(query: String){
        // Each search starts from the full collection, not the currently shown subset, so typing
        // "ab" after "a" searches every item again. A case-insensitive match in either field keeps
        // the item.
        val filteredCollection = this.collection.where()
                .contains("name", query, Case.INSENSITIVE).or()
                .contains("serviceType", query, Case.INSENSITIVE)
                .findAll()
        updateData(filteredCollection)
    }

    class ViewHolder(
            private val contract: SelectableItemContract<ServiceType>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * This is set only by bindData, so a holder must be bound before its tap listener can read
         * it.
         */
        lateinit var serviceType: ServiceType

        init {
            // The listener is attached once per holder and reads the field when tapped, so a
            // recycled holder reports its latest bound item.
            view.setOnClickListener {
                contract.onItemSelected(serviceType)
            }
        }

        fun bindData(serviceType: ServiceType) {
            this.serviceType = serviceType

            // The serviceType value fills the code slot of the shared row layout.
            view.findViewById<TextView>(R.id.picker_item_code).text = serviceType.serviceType
            view.findViewById<TextView>(R.id.picker_item_name).text = serviceType.name
        }

    }
}
