// Stand-in for io.realm.Sort (Realm Java 10.15.1): sort direction of RealmQuery and RealmResults.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
