/*
 * Shows specialities from a Realm result set in the shared picker row layout and hands the tapped
 * speciality to the selectable-item contract. The original results passed to the constructor stay
 * as the base set. doQuery replaces the shown data with a code-or-name match over that base, and
 * clearQuery puts the base back, both via updateData. Because auto-update is enabled, Realm writes
 * to the shown results redraw the list.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.input.Speciality
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class SpecialityPickerAdapter(
        private val contract: SelectableItemContract<Speciality>,
        private val collection: RealmResults<Speciality>
) : RealmRecyclerViewAdapter<Speciality, SpecialityPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // The non-null assertion turns a null from getItem into an immediate exception.
        val item: Speciality = getItem(index)!!

        viewHolder.bindData(item)
    }

    fun clearQuery() {
        updateData(this.collection)
    }

    fun doQuery(query: String){
        // Filters the original collection each time, so queries never narrow one another. Either
        // field containing the text, ignoring case, is enough. For example, "car" keeps code
        // "CAR01" or name "Cardiology".
        val filteredCollection = this.collection.where()
                .contains("code", query, Case.INSENSITIVE).or()
                .contains("name", query, Case.INSENSITIVE)
                .findAll()
        updateData(filteredCollection)
    }

    class ViewHolder(
            private val contract: SelectableItemContract<Speciality>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * This field holds the last item given to bindData, and the click handler reads it.
         */
        lateinit var speciality: Speciality

        init {
            // The handler is registered once in init and reads the field lazily, so it follows the
            // holder through recycling.
            view.setOnClickListener {
                contract.onItemSelected(speciality)
            }
        }

        fun bindData(speciality: Speciality) {
            this.speciality = speciality

            view.findViewById<TextView>(R.id.picker_item_name).text = speciality.name
            view.findViewById<TextView>(R.id.picker_item_code).text = speciality.code
        }

    }
}
