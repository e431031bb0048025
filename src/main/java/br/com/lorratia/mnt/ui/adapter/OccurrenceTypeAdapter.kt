/*
 * Shows Realm occurrence types in a picker, with search by name or code, and reports the tapped
 * one to the contract. Stable ids come from each type's code. `setItems` can replace the base
 * collection, and later searches and resets then work on that new base. Auto-update is on, so
 * changes to the displayed results refresh the list.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.OccurrenceType
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class OccurrenceTypeAdapter(
        private val contract: SelectableItemContract<OccurrenceType>,
        private var collection: RealmResults<OccurrenceType>
) : RealmRecyclerViewAdapter<OccurrenceType, OccurrenceTypeAdapter.ViewHolder>(collection, true) {

    init {
        this.setHasStableIds(true)
    }


    /**
     * The id is the hash of the code, so a row keeps its id across updates as long as its code
     * stays the same. This lets RecyclerView match rows between data sets.
     */
    override fun getItemId(position: Int): Long = getItem(position)!!.code.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(holder: OccurrenceTypeAdapter.ViewHolder, position: Int) {
        holder.bindData(getItem(position)!!)
    }

    /**
     * The collection is stored before it is shown. Otherwise `clearQuery` and `doQuery` would keep
     * using the old base.
     */
    fun setItems(newCollection: RealmResults<OccurrenceType>) {
        this.collection = newCollection
        updateData(newCollection)
    }

    fun clearQuery() {
        // Shows the current base collection, which is either the one from the constructor or the
        // latest one passed to `setItems`.
        updateData(collection)
    }

    fun doQuery(query: String) {

        // A type matches when its name or its code contains the text, ignoring case. The query
        // always starts from the base, not from the previous search.
        updateData(collection.where()
                .contains("name", query, Case.INSENSITIVE)
                .or()
                .contains("code", query, Case.INSENSITIVE)
                .findAll())
    }

    class ViewHolder(
            private val contract: SelectableItemContract<OccurrenceType>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        private lateinit var occurrenceType: OccurrenceType

        init {
            // The listener is set once per holder and reads the field at click time, so it reports
            // whichever type was bound last.
            view.setOnClickListener { contract.onItemSelected(occurrenceType) }
        }

        fun bindData(occurrenceType: OccurrenceType) {
            this.occurrenceType = occurrenceType
            view.findViewById<TextView>(R.id.picker_item_name).text = occurrenceType.name
            view.findViewById<TextView>(R.id.picker_item_code).text = occurrenceType.code
        }
    }

}
