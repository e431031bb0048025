/*
 * Fetches every ServiceOrder from Realm as a result set, sorted only when a sort map is given;
 * fetchResult runs the query built by makeQuery with findAll.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.where

class AllOrders(private val sortOrder: Map<String, Sort>? = null) : RealmSpecification<ServiceOrder, RealmResults<ServiceOrder>>() {
  override fun fetchResult(manager: Realm): RealmResults<ServiceOrder> = makeQuery(manager).findAll()

  override fun makeQuery(realm: Realm): RealmQuery<ServiceOrder> {
    var query = realm.where<ServiceOrder>()

    if (null != sortOrder) {
      // Keys and values come from the same map, so each field name stays paired by position with
      // its Sort direction.
      query = query.sort(sortOrder.keys.toTypedArray(), sortOrder.values.toTypedArray())
    }

    return query
  }
}
