/*
 * Finds the CostCenter whose code equals the costCenter field of the given ServiceOrder;
 * fetchResult returns the first match of makeQuery's query, or null when no cost center has that
 * code.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.CostCenter
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderCostCenter(private val order: ServiceOrder) : RealmSpecification<CostCenter, CostCenter?>() {
  override fun fetchResult(manager: Realm): CostCenter? = makeQuery(manager).findFirst()

  override fun makeQuery(realm: Realm): RealmQuery<CostCenter> =
      realm.where<CostCenter>().equalTo("code", order.costCenter)

}
