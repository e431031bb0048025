/*
 * Follows the same row-recycling pattern for ProductSbf entries. Rows from
 * view_product_address_item show the address and quantity, and a recycled row reuses the
 * ViewHolder stored in its tag instead of inflating a new layout.
 */
package br.com.lorratia.mnt.ui.service.order.inputs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import br.com.lorratia.mnt.R

internal class SbfAdapter(
    context: Context,
    products: List<ProductSbf>
) : ArrayAdapter<ProductSbf>(context, 0, products) {

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {

        val holder: ViewHolder

        val convertView: View

        if (view == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.view_product_address_item, parent, false)

            holder = ViewHolder(convertView)

            convertView.tag = holder

        } else {

            convertView = view

            holder = view.tag as ViewHolder
        }

        // A null item leaves the row unchanged, so a recycled row would keep the previous item's
        // text.
        getItem(position)?.apply { holder.setProductInfo(this) }

        return convertView
    }

    internal inner class ViewHolder(private val view: View) {

        fun setProductInfo(products: ProductSbf) {

            view.findViewById<TextView>(R.id.address_description).text = "Endereço: ${products.address}"

            // Quantity is a Double, so a value of 3 shows as "Quantidade: 3.0".
            view.findViewById<TextView>(R.id.address_quantity).text = "Quantidade: ${products.quantity}"
        }
    }
}
