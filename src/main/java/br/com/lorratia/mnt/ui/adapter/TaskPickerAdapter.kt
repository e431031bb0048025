/*
 * Shows a fixed list of code/name pairs as picker rows and sends the tapped pair to the
 * task-picker domain. The domain comes from the parent contract once, when the adapter is built,
 * and each holder receives it. The list is read as passed, and the adapter has no filtering and
 * sends no change notifications of its own.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.ITaskPickerDomain
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.ui.contract.composer.TaskPickerContract

class TaskPickerAdapter(
        private val items: List<PairHolder>,
        parent: TaskPickerContract
) : RecyclerView.Adapter<TaskPickerAdapter.ViewHolder>() {

    /**
     * The domain is read once at construction, so every holder shares this single instance.
     */
    private val domain = parent.domain

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(view, domain)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, index: Int) {
        // The index comes from RecyclerView within getItemCount, which is the list size.
        val task: PairHolder = items[index]

        viewHolder.bindData(task)
    }

    override fun getItemCount(): Int {
        // The row count is the size of the list given at construction.
        return items.count()
    }

    class ViewHolder(
            private val view: View,
            private val domain: ITaskPickerDomain
    ) : RecyclerView.ViewHolder(view) {

        lateinit var task: PairHolder

        init {
            view.setOnClickListener {
                // The pair is read when tapped, so a recycled holder reports its most recent pair
                // to the domain.
                domain.selectTaskFromAdapter(task)
            }
        }

        fun bindData(task: PairHolder) {
            this.task = task

            view.findViewById<TextView>(R.id.picker_item_name).text = task.name
            view.findViewById<TextView>(R.id.picker_item_code).text = task.code
        }

    }
}
