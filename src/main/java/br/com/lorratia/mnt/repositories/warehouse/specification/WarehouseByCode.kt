/*
 * Selects the Warehouse records whose code field equals the given code, sorted by code. makeQuery
 * builds the Realm query, and fetchResult runs it with findAll on the Realm passed in, so the
 * results are bound to that Realm instance.
 */
package br.com.lorratia.mnt.repositories.warehouse.specification

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Warehouse
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class WarehouseByCode(
    private val code: String
) : RealmSpecification<Warehouse, RealmResults<Warehouse>>() {

    override fun fetchResult(manager: Realm): RealmResults<Warehouse> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Warehouse> {
        var query = realm.where(Warehouse::class.java).equalTo("code", code)
            .sort("code")
        return query
    }
}
