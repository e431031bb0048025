/*
 * Looks up one ServiceOrder whose code and plan both equal the given values; makeQuery builds the
 * two equality filters and fetchResult returns the first match, or null when none exists.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderById(private val code: String, private val plan: String) : RealmSpecification<ServiceOrder, ServiceOrder?>() {
  override fun fetchResult(manager: Realm): ServiceOrder? = makeQuery(manager).findFirst()

  override fun makeQuery(realm: Realm): RealmQuery<ServiceOrder> = realm.where<ServiceOrder>()
      .equalTo("code", code)
      .equalTo("plan", plan)

}
