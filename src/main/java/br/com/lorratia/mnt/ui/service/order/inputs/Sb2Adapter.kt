/*
 * Fills list rows from ProductSb2 entries, showing each one's warehouse and quantity under
 * Portuguese labels. getView inflates view_product_warehouse_item only when no recycled row is
 * passed, stores a new ViewHolder in that row's tag, and reuses it on later calls.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import br.com.lorratia.mnt.R

internal class Sb2Adapter(
    context: Context,
    products: List<ProductSb2>
) : ArrayAdapter<ProductSb2>(context, 0, products) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val holder: ViewHolder

        val convertView: View

        if (view == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.view_product_warehouse_item, parent, false)

            holder = ViewHolder(convertView)

            convertView.tag = holder

        } else {

            convertView = view

            // A row this adapter inflated carries its ViewHolder in the tag, so the cast holds for
            // those rows.
            holder = view.tag as ViewHolder
        }

        // The non-null assertion throws if the item at this position is null, whereas SbfAdapter
        // skips such items.
        val item = getItem(position)!!

        holder.setProductInfo(item)

        return convertView
    }

    internal inner class ViewHolder(private val view: View) {

        fun setProductInfo(products: ProductSb2) {

            view.apply {

                findViewById<TextView>(R.id.warehouse_desc).text = "Local: ${products.warehouse}"

                findViewById<TextView>(R.id.warehouse_quantity).text = "Quantidade: ${products.quantity}"
            }
        }
    }
}
