/*
 * Shows live Realm Executor results in a picker RecyclerView and can filter them by name or email,
 * ignoring case. autoUpdate is true, so changes to the results show up without manual
 * notifications. A tap on a row passes its bound Executor to the contract's onItemSelected.
 * clearQuery swaps the unfiltered collection back in.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.service.request.Executor
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class ExecutorAdapter(private val contract: SelectableItemContract<Executor>, private val collection: RealmResults<Executor>)
    : RealmRecyclerViewAdapter<Executor, ExecutorAdapter.ViewHolder>(collection, true) {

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
     * The two conditions are joined by a single or with no grouping. "ana" matches any executor
     * whose name or email contains it in any case, and the search always starts from the full
     * collection.
     */
    fun doQuery(query: String) {
        updateData(collection.where()
                .contains("name", query, Case.INSENSITIVE).or()
                .contains("email", query, Case.INSENSITIVE)
                .findAll())
    }


    class ViewHolder(private val contract: SelectableItemContract<Executor>, val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Set once per holder; the executor is read when the click happens, so the listener
         * follows the latest bind.
         */
        init {
            view.setOnClickListener {
                contract.onItemSelected(this.executor)
            }
        }

        lateinit var executor: Executor
        fun bindData(executor: Executor) {
            this.executor = executor
            // In this layout the name goes into the code slot and the email into the name slot.
            view.findViewById<TextView>(R.id.picker_item_name).text = executor.email
            view.findViewById<TextView>(R.id.picker_item_code).text = executor.name
        }
    }
}
