/*
 * Shows the products returned by a repository query with AllProducts and exceptBlocked set, in a
 * list whose adapter also does the searching. The repository comes from Koin injection.
 * configureUI hides the inherited progress indicator and takes the product list straight from the
 * repository query. Search and clear requests go directly to the adapter, and a chosen product is
 * passed to selectListener before the dialog closes.
 */
package br.com.lorratia.mnt.ui.fragment.picker

import android.annotation.SuppressLint
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.product.ProductRepository
import br.com.lorratia.mnt.repositories.product.specifications.AllProducts
import br.com.lorratia.mnt.sync.model.input.Product
import br.com.lorratia.mnt.ui.adapter.ProductPickerAdapter
import br.com.lorratia.mnt.ui.contract.composer.SelectableItemContract
import br.com.lorratia.mnt.ui.fragment.base.PickerDialogFragment

import org.koin.android.ext.android.inject

@SuppressLint("ValidFragment")
class ProductPickerDialogFragment : PickerDialogFragment(), SelectableItemContract<Product> {

    private val repository : ProductRepository by inject()

    private val exceptBlocked = true

    /**
     * Stays null until configureUI runs; before then, the safe calls in onSearch and onClearSearch
     * do nothing.
     */
    var adapter : ProductPickerAdapter? = null
    override var cancelListener : (() -> Unit)? = null
    override var selectListener : ((Product) -> Unit)? = null
    override fun getSearchPlaceholder() : String = getString(R.string.search_products)


    override fun onStart() {
        super.onStart()

        // The callback is captured when onStart runs, so a cancelListener assigned afterwards is
        // not used until the next start.
        cancelListener?. let { callback ->
            dialog!!.setOnCancelListener { callback() }
        }
    }

    override fun configureUI(view: View) {
        hideProgress()

        val products = repository.query(AllProducts(exceptBlocked))
        val layout = LinearLayoutManager(requireContext())
        adapter = ProductPickerAdapter(this, products)

        view.findViewById<RecyclerView>(R.id.list).layoutManager = layout
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        view.findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
    }

    override fun onSearch(query: String) {
        adapter?.doQuery(query)
    }

    override fun onClearSearch() {
        adapter?.clearQuery()
    }

    override fun onItemSelected(item : Product) {
        selectListener?.invoke(item)

        // The listener runs before dismissal. The !! assertion throws if the fragment has no
        // dialog.
        dialog!!.dismiss()
    }

    override fun getIntercomTrackerName(): String = "product"
}
