/*
 * Finds the Location whose code equals the equipment field of the given ServiceOrder; fetchResult
 * returns the first match of makeQuery's query, or null when no location has that code.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderLocation(private val order: ServiceOrder) : RealmSpecification<Location, Location?>() {
  override fun fetchResult(manager: Realm): Location? = makeQuery(manager).findFirst()

  override fun makeQuery(realm: Realm): RealmQuery<Location> = realm.where<Location>().equalTo("code", order.equipment)

}
