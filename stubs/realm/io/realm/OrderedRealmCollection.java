// Stand-in for io.realm.OrderedRealmCollection (Realm Java 10.15.1): the ordered collection type that
// RealmRecyclerViewAdapter shows; RealmResults implements it.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
