/*
 * Realm-backed repository for Executor objects, inheriting all behavior from RealmRepository.
 */
package br.com.lorratia.mnt.repositories.executor

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.sync.model.service.request.Executor

class ExecutorRepository : RealmRepository<Executor>()
