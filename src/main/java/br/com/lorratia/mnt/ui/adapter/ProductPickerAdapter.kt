/*
 * Lists Realm products in a picker, with search, and hands the tapped product to the contract.
 * Searching matches code, name or warehouse, and resetting restores the collection passed to the
 * constructor. That collection is fixed for the adapter's lifetime. Auto-update is on, so changes
 * to the displayed results refresh the list.
 */
package br.com.lorratia.mnt.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.input.Product
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract

import io.realm.Case
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class ProductPickerAdapter(
        private val contract: SelectableItemContract<Product>,
        private val collection: RealmResults<Product>
) : RealmRecyclerViewAdapter<Product, ProductPickerAdapter.ViewHolder>(collection, true) {


    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {

        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_picker_list_item, parent, false)

        return ViewHolder(contract, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // `getItem` is nullable. The `!!` throws if no product is available at that position.
        holder.bindData(getItem(position)!!)
    }

    fun clearQuery() {
        // Shows the constructor's collection again after a search.
        updateData(collection)
    }

    fun doQuery(query: String) {

        // A product matches if any of the three fields contains the text, ignoring case. For
        // example, "a1" matches a warehouse of "A1-North".
        updateData(collection.where()
                .contains("code", query, Case.INSENSITIVE)
                .or()
                .contains("name", query, Case.INSENSITIVE)
                .or()
                .contains("warehouse", query, Case.INSENSITIVE)
                .findAll())
    }

    class ViewHolder(
            private val contract: SelectableItemContract<Product>,
            val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Written by `bindData` and read when the row is clicked. A click before the first bind
         * would fail, because the property is still uninitialized.
         */
        lateinit var product: Product

        init {
            view.setOnClickListener { contract.onItemSelected(product) }
        }

        fun bindData(product: Product) {
            this.product = product
            view.findViewById<TextView>(R.id.picker_item_name).text = product.name
            view.findViewById<TextView>(R.id.picker_item_code).text = product.code
        }
    }
}
