/*
 * Lists every product sorted by code, optionally leaving out blocked ones; fetchResult runs the
 * query that makeQuery builds.
 */
package br.com.lorratia.mnt.repositories.product.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.input.Product
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllProducts(private val exceptBlocked: Boolean = false)
    : RealmSpecification<Product, RealmResults<Product>>() {

    override fun fetchResult(manager: Realm): RealmResults<Product> {
        val query = makeQuery(manager)
        return query.findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Product> {
        var baseQuery = realm.where(Product::class.java)
        if (exceptBlocked) {
            // Filters with not-equal-true, so any row whose blocked value is not true stays in the
            // result.
            baseQuery = baseQuery.notEqualTo("blocked", true)
        }
        return baseQuery.sort("code")
    }

}
