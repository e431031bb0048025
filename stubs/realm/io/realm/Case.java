// Stand-in for io.realm.Case (Realm Java 10.15.1): string comparison mode of RealmQuery.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
