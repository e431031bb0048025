// Stand-in for io.realm.RealmObject (Realm Java 10.15.1), the base class of every model. An object
// is managed once RealmStore keeps it (Realm.copyToRealm and friends return the stored instance), so
// reads and writes through it are live; the fields below are transient so Gson and the store's own
// field lists skip them.
package io.realm;

import java.lang.reflect.Field;
import java.util.List;

import io.reactivex.Observable;
import io.realm.rx.ObjectChange;

public abstract class RealmObject {

    transient RealmStore realmStore;
    transient Object realmKey;
    transient boolean realmDeleted;

    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (realmDeleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        realmStore.remove(this);
    }

    public final boolean isManaged() {
        return realmStore != null;
    }

    /** Emits this object now and again after each commit that changes it (while it is stored). */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> Observable<ObjectChange<E>> asChangesetObservable() {
        if (realmStore == null) throw new IllegalArgumentException("Cannot create Observables from unmanaged RealmObjects");
        E self = (E) this;
        return Observable.create(emitter -> {
            emitter.onNext(new ObjectChange<>(self));
            int[] last = {RealmStore.fingerprint(this, 2)};
            RealmStore.Listener l = realmStore.listen(() -> {
                int now = RealmStore.fingerprint(this, 2);
                if (now != last[0] && !realmDeleted) {
                    last[0] = now;
                    emitter.onNext(new ObjectChange<>(self));
                }
            });
            emitter.setCancellable(() -> realmStore.unlisten(l));
        });
    }

    /**
     * A managed object prints as "Name = proxy[{field:value},...]"; OrdersPresenter.makeQueryFilters
     * reads FilterValue.value back out of that text.
     */
    @Override
    public String toString() {
        if (realmStore == null) return super.toString();
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" = proxy[");
        Field[] fields = RealmStore.schema(getClass()).fields;
        for (int i = 0; i < fields.length; i++) {
            Object v = RealmStore.get(fields[i], this);
            if (v instanceof RealmObject) v = v.getClass().getSimpleName();
            else if (v instanceof List) v = "RealmList[" + ((List<?>) v).size() + "]";
            sb.append(i == 0 ? "{" : ",{").append(fields[i].getName()).append(':').append(v).append('}');
        }
        return sb.append(']').toString();
    }
}
