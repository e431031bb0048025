/*
 * Declares a Realm repository typed to WorkCenter, adding nothing to RealmRepository.
 */
package br.com.lorratia.mnt.repositories.work.center

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.service.request.WorkCenter

class WorkCenterRepository: RealmRepository<WorkCenter>()
