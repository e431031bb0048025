/*
 * Shows work-center records from Realm in a picker list and passes a tapped record to the
 * selection contract. The adapter wraps a live RealmResults with auto-update on, so rows refresh
 * when the stored data changes. doQuery swaps in a filtered result set and clearQuery brings back
 * the full one. Each ViewHolder keeps the record it was last bound to, so its click listener, set
 * once, can report that record.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class WorkCenterAdapter(private val contract: SelectableItemContract<WorkCenter>, private val collection: RealmResults<WorkCenter>) : RealmRecyclerViewAdapter<WorkCenter, WorkCenterAdapter.ViewHolder>(collection, true) {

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
        // Builds the filter from the full original collection, not the rows on screen, so each
        // query starts fresh. The match ignores case and may hit either field: "ab" finds a record
        // named "Lab A" or coded "AB-01".
        updateData(collection.where().contains("name", query, Case.INSENSITIVE).or().contains("workCenter", query, Case.INSENSITIVE).findAll())
    }

    class ViewHolder(private val contract: SelectableItemContract<WorkCenter>, val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Set only by bindData, so a click that came before any bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var workCenter: WorkCenter

        init {
            // Reads the field when the click happens, so a recycled holder reports whichever
            // record was bound to it last.
            this.view.setOnClickListener { contract.onItemSelected(workCenter) }
        }

        fun bindData(workCenter: WorkCenter) {
            this.workCenter = workCenter
            view.findViewById<TextView>(R.id.picker_item_code).text = workCenter.workCenter
            view.findViewById<TextView>(R.id.picker_item_name).text = workCenter.name
        }
    }
}
