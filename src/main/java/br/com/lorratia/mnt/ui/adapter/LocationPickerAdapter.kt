/*
 * Lists Realm locations in a picker and passes the selected one on as a LocationHolder. The
 * adapter binds each row's code, name and path, and `doQuery`/`clearQuery` swap the displayed
 * results between a filtered subset and the full collection. Since auto-update is on, changes to
 * the displayed results refresh the list. Each row's click listener is set once per view holder,
 * reads whichever location was bound last, and converts it only at click time.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.LocationHolder
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContractLocation

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

/**
 * `collection` is kept as the unfiltered base. Both `clearQuery` and `doQuery` start from it, so
 * queries never narrow one another.
 */
class LocationPickerAdapter(
        private val contract: SelectableItemContractLocation<LocationHolder>,
        private val collection: RealmResults<Location>,
        private val converter: (Location) -> LocationHolder
) : RealmRecyclerViewAdapter<Location, LocationPickerAdapter.ViewHolder>(collection, true) {


    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {

        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_equipment_list_item, parent, false)

        return ViewHolder(contract, converter, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // `getItem` returns a nullable value. The `!!` throws if no item is available at that
        // position.
        holder.bindData(getItem(position)!!)
    }

    fun clearQuery() {
        // Restores the full list after a search.
        updateData(collection)
    }

    fun doQuery(query: String) {

        // Builds a fresh query on the base collection. A location matches when its code or its
        // name contains the text, ignoring case. For example, "pum" matches a name of "Pump".
        updateData(collection.where().beginGroup()
                .contains("code", query, Case.INSENSITIVE)
                .or()
                .contains("name", query, Case.INSENSITIVE)
                .endGroup()
                .findAll())
    }

    class ViewHolder(
            private val contract: SelectableItemContractLocation<LocationHolder>,
            private val converter: (Location) -> LocationHolder,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set by `bindData` and read by the click listener at click time. A click arriving before
         * the first bind would throw, because the property is still uninitialized.
         */
        lateinit var location: Location

        init {
            view.setOnClickListener {
                contract.onItemSelectedLocation(converter(location))
            }
        }

        fun bindData(location: Location) {
            this.location = location

            // Code and name are joined with " - ". For example, code 12 and name Pump are shown as
            // "12 - Pump".
            view.findViewById<TextView>(R.id.equipment_text).text = "${location.code} - ${location.name}"
            view.findViewById<TextView>(R.id.equipment_localization).text = location.path
        }

    }

}
