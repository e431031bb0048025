// Stand-in for io.realm.rx.ObjectChange (Realm Java 10.15.1): what RealmObject.asChangesetObservable
// emits; callers read only the object.
package io.realm.rx;

import io.realm.RealmObject;

public class ObjectChange<E extends RealmObject> {

    private final E object;

    public ObjectChange(E object) {
        this.object = object;
    }

    public E getObject() {
        return object;
    }
}
