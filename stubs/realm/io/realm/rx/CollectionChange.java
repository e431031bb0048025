// Stand-in for io.realm.rx.CollectionChange (Realm Java 10.15.1): what
// RealmResults.asChangesetObservable emits; callers read only the collection.
package io.realm.rx;

import io.realm.OrderedRealmCollection;

public class CollectionChange<E extends OrderedRealmCollection<?>> {

    private final E collection;

    public CollectionChange(E collection) {
        this.collection = collection;
    }

    public E getCollection() {
        return collection;
    }
}
