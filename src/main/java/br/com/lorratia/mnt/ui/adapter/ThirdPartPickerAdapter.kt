/*
 * Lists third parties from a Realm result set as picker rows and forwards the tapped one to the
 * selectable-item contract. The unfiltered results stay stored as the base. doQuery displays a
 * subset matching code or name, ignoring case, and clearQuery displays the base again, each
 * through updateData. With auto-update on, Realm changes to the displayed results update the rows.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.input.ThirdPart
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class ThirdPartPickerAdapter(
        private val contract: SelectableItemContract<ThirdPart>,
        private val collection: RealmResults<ThirdPart>
) : RealmRecyclerViewAdapter<ThirdPart, ThirdPartPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // A null from getItem stops binding with an exception through this assertion.
        val item: ThirdPart = getItem(index)!!

        viewHolder.bindData(item)
    }

    fun clearQuery() {
        updateData(this.collection)
    }

    fun doQuery(query: String){
        // Filtering always runs against the stored base results, so a new query replaces the old
        // subset rather than narrowing it. A match in either field keeps the item; for instance,
        // "sa" matches code "SA12" or name "Usado".
        val filteredCollection = this.collection.where()
                .contains("code", query, Case.INSENSITIVE).or()
                .contains("name", query, Case.INSENSITIVE)
                .findAll()
        updateData(filteredCollection)
    }

    class ViewHolder(
            private val contract: SelectableItemContract<ThirdPart>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * This is assigned on every bind and read by the click listener.
         */
        lateinit var thirdPart: ThirdPart

        init {
            // The listener is set once and reads the field at click time, staying correct after
            // rebinding.
            view.setOnClickListener {
                contract.onItemSelected(thirdPart)
            }
        }

        fun bindData(thirdPart: ThirdPart) {
            this.thirdPart = thirdPart

            view.findViewById<TextView>(R.id.picker_item_name).text = thirdPart.name
            view.findViewById<TextView>(R.id.picker_item_code).text = thirdPart.code
        }

    }
}
