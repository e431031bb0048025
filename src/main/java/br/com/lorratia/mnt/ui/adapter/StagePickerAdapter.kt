/*
 * Presents stages from a Realm result set as picker rows, each showing name and code, and reports
 * the tapped stage through the selectable-item contract. The constructor results act as the
 * unfiltered base. doQuery shows a case-insensitive code-or-name subset of that base, and
 * clearQuery returns to it. Both go through updateData. Auto-update keeps the shown rows in step
 * with Realm changes.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.Stage
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class StagePickerAdapter(
        private val contract: SelectableItemContract<Stage>,
        private val collection: RealmResults<Stage>
) : RealmRecyclerViewAdapter<Stage, StagePickerAdapter.ViewHolder>(collection, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // An absent item fails the assertion here instead of leaving a stale row.
        val item: Stage = getItem(index)!!

        viewHolder.bindData(item)
    }

    fun clearQuery() {
        updateData(this.collection)
    }

    fun doQuery(query: String){
        // The query is built on the stored base results, not on a previous filter, so every call
        // searches all stages. Text found in either field, ignoring case, is enough to keep a
        // stage.
        val filteredCollection = this.collection.where()
                .contains("code", query, Case.INSENSITIVE).or()
                .contains("name", query, Case.INSENSITIVE)
                .findAll()
        updateData(filteredCollection)
    }

    class ViewHolder(
            private val contract: SelectableItemContract<Stage>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * The last bound stage lives here until the next bindData replaces it.
         */
        lateinit var stage: Stage

        init {
            // The tap reads the field at click time, which gives the item currently bound, not the
            // first one.
            view.setOnClickListener {
                contract.onItemSelected(stage)
            }
        }

        fun bindData(stage: Stage) {
            this.stage = stage

            view.findViewById<TextView>(R.id.picker_item_name).text = stage.name
            view.findViewById<TextView>(R.id.picker_item_code).text = stage.code
        }

    }
}
