/*
 * Realm repository for Product records, with no added behavior.
 */
package br.com.lorratia.mnt.repositories.product

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.input.Product

class ProductRepository : RealmRepository<Product>() {

}
