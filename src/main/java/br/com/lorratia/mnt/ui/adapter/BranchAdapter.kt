/*
 * Shows Branch records in a list view through ArrayAdapter, filling the branch_item layout with
 * each branch's code, name and localization. getView inflates a row only when no recycled view is
 * passed in. It then stores a ViewHolder in that view's tag and reads the holder back from the tag
 * when the view is reused.
 */
package br.com.lorratia.mnt.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.model.Branch

class BranchAdapter(context: Context, branches: List<Branch>) : ArrayAdapter<Branch>(context, 0, branches) {


    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        var itemView = view
        val holder: ViewHolder

        // A recycled view must carry the ViewHolder that was set as its tag on first inflation, or
        // the cast below fails.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.branch_item, parent, false)
            holder = ViewHolder(itemView)
            itemView.tag = holder
        } else {
            holder = itemView.tag as ViewHolder
        }

        val branch = getItem(position)
        // The non-null assertion throws if getItem yields null for this position.
        holder.setBranchInfo(branch!!)
        return itemView!!
    }

    inner class ViewHolder(private val view: View) {

        /**
         * Each bind looks up all three TextViews by id instead of caching them in the holder.
         */
        fun setBranchInfo(branch: Branch) {
            view.findViewById<TextView>(R.id.branch_code).text = branch.code
            view.findViewById<TextView>(R.id.branch_name).text = branch.name
            view.findViewById<TextView>(R.id.localization).text = branch.localization
        }
    }
}
