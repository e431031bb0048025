/*
 * Shows live Realm Equipment results in a picker RecyclerView. Each row shows "code - name" and
 * the equipment's visual location text. doQuery keeps the equipment whose code, name, cost center
 * name or localization contains the query, ignoring case, and clearQuery restores the full
 * collection. When a row is tapped, the injected converter turns its Equipment into an
 * EquipmentHolder. That holder is what the contract's onItemSelected receives. The converter is
 * handed to every ViewHolder and runs only on a click, never while binding.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.visualLocationText
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class EquipmentPickerAdapter(private val contract: SelectableItemContract<EquipmentHolder>, private val collection: RealmResults<Equipment>, private val converter: (Equipment) -> EquipmentHolder) : RealmRecyclerViewAdapter<Equipment, EquipmentPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_equipment_list_item, parent, false)
        return ViewHolder(this.contract, this.converter, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)!!
        holder.bindData(item)
    }

    fun clearQuery() {
        updateData(collection)
    }

    /**
     * beginGroup and endGroup keep the four OR-ed contains conditions as one condition. A query of
     * "pump" therefore matches "PUMP" in a code as well as "Pump" in a localization. Each query
     * runs against the original collection, so queries never narrow one another.
     */
    fun doQuery(query: String) {
        updateData(collection.where()
                .beginGroup()
                .contains("code", query, Case.INSENSITIVE).or()
                .contains("name", query, Case.INSENSITIVE).or()
                .contains("costCenterName", query, Case.INSENSITIVE).or()
                .contains("localization", query, Case.INSENSITIVE)
                .endGroup()
                .findAll())
    }

    class ViewHolder(private val contract: SelectableItemContract<EquipmentHolder>, private val converter: (Equipment) -> EquipmentHolder, val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Conversion happens at click time, on the equipment bound most recently to this holder. A
         * click before bindData would fail on the lateinit property.
         */
        init {
            view.setOnClickListener {
                this.contract.onItemSelected(this.converter(equipment))
            }
        }

        lateinit var equipment: Equipment
        fun bindData(equipment: Equipment) {
            this.equipment = equipment
            // For code "EQ1" and name "Pump", the row reads "EQ1 - Pump".
            view.findViewById<TextView>(R.id.equipment_text).text = equipment.code + " - " + equipment.name
            view.findViewById<TextView>(R.id.equipment_localization).text = equipment.visualLocationText
        }
    }
}
