/*
 * Shows a fixed list of maintenance/sequence pairs and forwards a tapped item to the domain taken
 * from the picker contract. The list is never changed by the adapter, so the item count is simply
 * the list size. The domain is resolved lazily, so it is read from the contract only when the
 * first item is tapped, not when the adapter is built.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.contract.IMaintenancePickerDomain
import br.com.lorratia.mnt.business.model.MaintenanceSequencePair
import br.com.lorratia.mnt.ui.contract.composer.MaintenancePickerContract

class MaintenancePickerAdapter(private val items: List<MaintenanceSequencePair>,
                               parent: MaintenancePickerContract) : RecyclerView.Adapter<MaintenancePickerAdapter.ViewHolder>() {

    /**
     * `lazy` calls the contract's `domain` getter once, on first use, and caches the result for
     * every later tap.
     */
    private val domain: IMaintenancePickerDomain by lazy(parent::domain)

    /**
     * Returns a listener that captures one item. Each tap calls the domain with the exact pair
     * bound to that row.
     */
    private fun onSelectMaintenance(maintenance: MaintenanceSequencePair): (View) -> Unit =
            { domain.selectMaintenanceFromAdapter(maintenance) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val item = items[position]

        // The listener is replaced on every bind. Without this, a recycled view would still select
        // the item it showed before.
        viewHolder.layout.setOnClickListener(onSelectMaintenance(item))
        viewHolder.maintenanceCode.text = item.code
        viewHolder.maintenanceName.text = item.name
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each view lookup runs at most once per holder, on first access. The result is then reused
     * across rebinds.
     */
    class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        internal val maintenanceCode: TextView by lazy { view.findViewById<TextView>(R.id.picker_item_code) }
        internal val maintenanceName: TextView by lazy { view.findViewById<TextView>(R.id.picker_item_name) }
        internal val layout: LinearLayout by lazy { view.findViewById<LinearLayout>(R.id.picker_list_item) }
    }
}
