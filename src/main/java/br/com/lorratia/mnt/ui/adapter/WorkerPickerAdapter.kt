/*
 * Lists Worker records from Realm as picker rows and hands the chosen one to the selection
 * contract. The live RealmResults is passed with auto-update on, so data changes redraw the list.
 * doQuery narrows the list to workers whose code or name contains the text, ignoring case, and
 * clearQuery shows the full list again. Holders are built once and rebound as they scroll, so each
 * keeps its current worker for the click handler.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.input.Worker
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class WorkerPickerAdapter(private val contract: SelectableItemContract<Worker>, private val collection: RealmResults<Worker>) : RealmRecyclerViewAdapter<Worker, WorkerPickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)
        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bindData(item!!)
    }

    fun clearQuery() {
        updateData(collection)
    }

    fun doQuery(query: String) {
        // Always filters the original collection rather than the current filtered view, so typing
        // "jo" then "joa" runs two separate queries.
        updateData(collection.where().contains("code", query, Case.INSENSITIVE).or().contains("name", query, Case.INSENSITIVE).findAll())
    }

    class ViewHolder(private val contract: SelectableItemContract<Worker>, val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Assigned in bindData; it must be bound before any click reaches the listener.
         */
        lateinit var worker: Worker

        init {
            // The lambda reads worker when clicked, not when created, so it follows every rebind.
            this.view.setOnClickListener { contract.onItemSelected(worker) }
        }

        fun bindData(worker: Worker) {
            this.worker = worker
            view.findViewById<TextView>(R.id.picker_item_name).text = worker.name
            view.findViewById<TextView>(R.id.picker_item_code).text = worker.code
        }
    }
}
