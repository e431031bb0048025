/*
 * Builds the warehouse choices for a product from the default Realm. The product's own warehouse
 * comes first, followed by detached copies of the Warehouse rows for that product. The list is
 * then de-duplicated by code and handed to onFinishLoad.
 */
package br.com.lorratia.mnt.business.interactor

import br.com.lorratia.mnt.business.contract.IWarehousePickerDomain
import br.com.lorratia.mnt.business.contract.IWarehousePickerInteractor
import br.com.lorratia.mnt.sync.model.Warehouse
import br.com.lorratia.mnt.sync.model.input.Product
import io.realm.Realm

class WarehousePickerInteractor : IWarehousePickerInteractor {

    override fun load(domain: IWarehousePickerDomain, product: String?) {
        val r = Realm.getDefaultInstance()

        val list: ArrayList<Warehouse> = arrayListOf()
        val warehouses = r.where(Warehouse::class.java).equalTo("product", product).findAll()
        // The !! throws a NullPointerException when no Product has this code.
        val pr = r.where(Product::class.java).equalTo("code", product).findFirst()!!
        val warehouse = pr.warehouse

        // the product's own warehouse comes first; duplicates by code are dropped
        list.add(Warehouse().apply { this.product = product!!; this.code = warehouse })

        // The rows are copied before the Realm closes, so the list keeps no live objects.
        list.addAll(r.copyFromRealm(warehouses))
        r.close()

        // distinctBy keeps the first occurrence, so codes [A, B, A] become [A, B].
        domain.onFinishLoad(list.distinctBy { it.code })
    }

}
