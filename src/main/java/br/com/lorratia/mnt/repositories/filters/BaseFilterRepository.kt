/*
 * Persists filter objects whose FilterValue lists are toggled, cleared or reset to a default built
 * by the subclass. Each change runs as an async Realm transaction that loads the filter on the
 * transaction's own Realm, edits it, writes it back with copyToRealmOrUpdate, and sends failures
 * to errorHandler.
 */
package br.com.lorratia.mnt.repositories.filters

import br.com.lorratia.mnt.base.data.specific.realm.RealmRepository
import br.com.lorratia.mnt.business.model.filters.FilterValue
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.sentry.Sentry
import timber.log.Timber

abstract class BaseFilterRepository<T : RealmObject> : RealmRepository<T>() {

    /**
     * Reports a failed transaction to Sentry and logs it through Timber.
     */
    protected fun errorHandler(pokemon: Throwable) {
        Sentry.captureException(pokemon)
        Timber.e(pokemon)
    }

    abstract fun getFilter(realm: Realm): T

    abstract fun getFilterAsync(realm: Realm): Observable<T>

    private fun removeOrAdd(list: RealmList<FilterValue>, added: Boolean, value: String) {
        // Adding does not check for an existing entry, so repeating an add leaves duplicates;
        // removing drops every entry with that value.
        if (added) list.add(FilterValue(value)) else list.removeAll { it.value == value }
    }

    protected fun changeFilter(realm: Realm,
                               listProvider: (T) -> RealmList<FilterValue>,
                               value: String,
                               checked: Boolean) {
        // The filter is read through safeRealm because the transaction runs on a background thread
        // with its own Realm instance.
        realm.executeTransactionAsync({ safeRealm ->
            val filter = getFilter(safeRealm)
            removeOrAdd(listProvider(filter), checked, value)
            safeRealm.copyToRealmOrUpdate(filter)
        }, ::errorHandler)
    }

    protected fun clearFilter(realm: Realm,
                              listProvider: (T) -> RealmList<FilterValue>) {
        realm.executeTransactionAsync({ realm1 ->
            val filter = getFilter(realm1)
            listProvider(filter).clear()
            realm1.copyToRealmOrUpdate(filter)
        }, ::errorHandler)
    }

    fun clearAll(realm: Realm) {
        realm.executeTransactionAsync({ realm1 ->
            realm1.copyToRealmOrUpdate(createDefaultFilter())
        }, ::errorHandler)
    }

    abstract fun createDefaultFilter(): T
}
