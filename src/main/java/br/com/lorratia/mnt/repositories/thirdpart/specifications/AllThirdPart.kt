/*
 * Builds a Realm query over ThirdPart records sorted by code, optionally dropping blocked ones.
 * fetchResult runs makeQuery with findAll, so the query and the results list match.
 */
package br.com.lorratia.mnt.repositories.thirdpart.specifications

import br.com.lorratia.mnt.base.data.specific.realm.RealmSpecification
import br.com.lorratia.mnt.sync.model.input.ThirdPart
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults

class AllThirdPart(private val exceptBlocked: Boolean = false) : RealmSpecification<ThirdPart,RealmResults<ThirdPart>>() {

    override fun fetchResult(manager: Realm): RealmResults<ThirdPart> {
        return makeQuery(manager).findAll()
    }

    override fun makeQuery(realm: Realm): RealmQuery<ThirdPart> {

        return realm.where(ThirdPart::class.java)
            .let {
                if(exceptBlocked)
                    // This is applied only when exceptBlocked is true; otherwise all third parts
                    // are kept.
                    it.notEqualTo("blocked", true)
                else
                    it
            }
            .sort("code")
    }

}
