/*
 * Finds the Equipment whose code equals the equipment field of the given ServiceOrder; fetchResult
 * runs makeQuery's query and returns the first match, or null if no equipment carries that code.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderEquipment(private val order: ServiceOrder) : RealmSpecification<Equipment, Equipment?>() {
  override fun fetchResult(manager: Realm): Equipment? = makeQuery(manager).findFirst()

  override fun makeQuery(realm: Realm): RealmQuery<Equipment> = realm.where<Equipment>().equalTo("code", order.equipment)

}
