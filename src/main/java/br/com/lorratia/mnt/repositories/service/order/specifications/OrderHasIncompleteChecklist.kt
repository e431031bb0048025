/*
 * Tells whether a ServiceOrder still has any Checklist item whose worker is null or empty,
 * matching items by the order's code and plan together; fetchResult only counts what makeQuery
 * selects.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderHasIncompleteChecklist(private val order: ServiceOrder) : RealmSpecification<Checklist, Boolean>() {
  /**
   * Zero matches, including an order with no checklist items at all, yields false.
   */
  override fun fetchResult(manager: Realm): Boolean = makeQuery(manager).count() > 0

  // Checklist items of this order that no worker has filled in yet
  override fun makeQuery(realm: Realm): RealmQuery<Checklist> = realm.where<Checklist>()
      .equalTo("order", order.code)
      .equalTo("plan", order.plan)
      .beginGroup()
      .isNull("worker")
      .or()
      .isEmpty("worker")
      .endGroup()

}
