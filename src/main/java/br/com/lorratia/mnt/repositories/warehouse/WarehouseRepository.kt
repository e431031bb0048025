/*
 * Declares a Realm repository typed to Warehouse, adding nothing to RealmRepository.
 */
package br.com.lorratia.mnt.repositories.warehouse

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.Warehouse

class WarehouseRepository : RealmRepository<Warehouse>()
