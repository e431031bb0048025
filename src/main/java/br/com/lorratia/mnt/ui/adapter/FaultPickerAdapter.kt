/*
 * Shows live Realm Fault results in a picker RecyclerView that can be filtered. doQuery keeps the
 * faults whose name or code contains the query, ignoring case, and always starts from the original
 * collection. clearQuery restores that collection. Because autoUpdate is true, rows refresh as the
 * results change. A tap on a row passes the fault bound to that row to the contract's
 * onItemSelected.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.Fault
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class FaultPickerAdapter(private val contract: SelectableItemContract<Fault>, private val collection: RealmResults<Fault>)
    : RealmRecyclerViewAdapter<Fault, FaultPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)
        return ViewHolder(this.contract, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)!!
        holder.bindData(item)
    }

    fun clearQuery() {
        updateData(collection)
    }

    /**
     * "a1" matches a fault named "Valve A1" as well as one coded "A10". Repeated queries never
     * narrow each other.
     */
    fun doQuery(query: String) {
        updateData(collection.where()
                .contains("name", query, Case.INSENSITIVE).or()
                .contains("code", query, Case.INSENSITIVE)
                .findAll())
    }


    class ViewHolder(private val contract: SelectableItemContract<Fault>, val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The click reads the fault field at tap time. bindData must have run first, or the
            // lateinit access fails.
            view.setOnClickListener {
                contract.onItemSelected(this.fault)
            }
        }

        lateinit var fault: Fault
        fun bindData(fault: Fault) {
            this.fault = fault
            // The layout shows the name in its name slot and the code in its code slot.
            view.findViewById<TextView>(R.id.picker_item_name).text = fault.name
            view.findViewById<TextView>(R.id.picker_item_code).text = fault.code
        }
    }
}
