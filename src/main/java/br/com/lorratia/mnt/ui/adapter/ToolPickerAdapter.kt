/*
 * Shows tools from a Realm result set in picker rows of name and code, and reports the tapped tool
 * through the selectable-item contract. The constructor results serve as the base. doQuery
 * switches the display to a case-insensitive code-or-name subset of that base, and clearQuery
 * switches back, both using updateData. Auto-update lets Realm changes refresh the rows.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.input.Tool
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class ToolPickerAdapter(
        private val contract: SelectableItemContract<Tool>,
        private val collection: RealmResults<Tool>
) : RealmRecyclerViewAdapter<Tool, ToolPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // The assertion fails at once if getItem yields null.
        val item: Tool = getItem(index)!!

        viewHolder.bindData(item)
    }

    fun clearQuery() {
        updateData(this.collection)
    }

    fun doQuery(query: String){
        // Each call searches the whole stored base, not the current subset. Either field
        // containing the text, ignoring case, is enough to keep a tool.
        val filteredCollection = this.collection.where()
                .contains("code", query, Case.INSENSITIVE).or()
                .contains("name", query, Case.INSENSITIVE)
                .findAll()
        updateData(filteredCollection)
    }

    class ViewHolder(
            private val contract: SelectableItemContract<Tool>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * This holds the tool from the latest bindData, and a tap reports it.
         */
        lateinit var tool: Tool

        init {
            // The click reads the field at tap time, so it follows the holder's current binding.
            view.setOnClickListener {
                contract.onItemSelected(tool)
            }
        }

        fun bindData(tool: Tool) {
            this.tool = tool

            view.findViewById<TextView>(R.id.picker_item_name).text = tool.name
            view.findViewById<TextView>(R.id.picker_item_code).text = tool.code
        }

    }
}
