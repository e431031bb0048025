/*
 * Builds a Realm query over Fault records, optionally dropping those marked blocked; unlike the
 * executor query, no sort is applied.
 */
package br.com.lorratia.mnt.repositories.fault.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Fault
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

/**
 * exceptBlocked has no default here, so callers must choose whether blocked faults are excluded.
 */
class AllFaults(private val exceptBlocked: Boolean) : RealmSpecification<Fault, RealmResults<Fault>>() {
    override fun fetchResult(manager: Realm): RealmResults<Fault> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Fault> {
        return realm.where(Fault::class.java).let {
            if (exceptBlocked)
                it.notEqualTo("blocked", true)
            else
                it
        }
    }
}
