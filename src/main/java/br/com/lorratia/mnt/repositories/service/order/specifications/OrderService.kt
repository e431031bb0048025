/*
 * Finds the Service whose code equals the service field of the given ServiceOrder; fetchResult
 * returns the first match of makeQuery's query, or null when none has that code.
 */
package br.com.lorratia.mnt.repositories.service.order.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Service
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.kotlin.where

class OrderService(private val order: ServiceOrder) : RealmSpecification<Service, Service?>() {

  override fun fetchResult(manager: Realm): Service? = makeQuery(manager).findFirst()

  override fun makeQuery(realm: Realm): RealmQuery<Service> = realm.where<Service>().equalTo("code", order.service)

}
