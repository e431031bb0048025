/*
 * Builds a Realm query over Stage records ordered by code, optionally skipping blocked ones.
 * fetchResult wraps makeQuery with findAll, so both share the same filter.
 */
package br.com.lorratia.mnt.repositories.stage.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.Stage
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllStages(private val exceptBlocked: Boolean = false) : RealmSpecification<Stage, RealmResults<Stage>>() {

    override fun fetchResult(manager: Realm): RealmResults<Stage> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<Stage> {

        return realm.where(Stage::class.java)
            .let {
                if(exceptBlocked)
                    // This is added only when exceptBlocked is set; the default false keeps
                    // blocked stages.
                    it.notEqualTo("blocked", true)
                else
                    it
            }
            .sort("code")

    }

}
