/*
 * Shows a fixed list of FilialProtheus entries in a RecyclerView. Each row shows the enterprise
 * and branch codes and the description. Tapping a row hands that entry to
 * LoginService.shared().posEscolherFilial. The adapter holds the list it was given and sends no
 * change notifications itself.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.model.FilialProtheus
import br.com.lorratia.mnt.business.interactor.LoginService

class BranchPickerAdapter (private val branches: List<FilialProtheus>) : RecyclerView.Adapter<BranchPickerAdapter.ViewHolder>() {

    /**
     * All rows inflate the same picker layout, whatever the second argument is.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_picker_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.vincula(branches[position])
    }

    override fun getItemCount(): Int {
        return branches.size
    }

    class ViewHolder (val view: View) : RecyclerView.ViewHolder(view) {

        private var branch: FilialProtheus? = null

        fun vincula(branch: FilialProtheus) {
            this.branch = branch
            // With enterpriseCode "01" and branchCode "02", the code field reads "01 02".
            val codes = branch.enterpriseCode + " " + branch.branchCode
            view.findViewById<TextView>(R.id.picker_item_code).text = codes
            view.findViewById<TextView>(R.id.picker_item_name).text = branch.description

            // A new listener replaces the old one on every bind. A recycled row therefore reports
            // the entry it was bound to most recently, captured through the parameter.
            view.setOnClickListener {
                LoginService.shared().posEscolherFilial(branch)
            }
        }
    }
}
