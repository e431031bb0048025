// Stand-in for io.realm.RealmResults (Realm Java 10.15.1): the read-only, live result list of a
// query. It runs its query again when the store has changed since the last run, and on every read
// inside the reading thread's write transaction (whose field edits the store does not see); iterating
// walks a snapshot, so deleting or editing the rows while iterating does not skip any.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.realm.rx.CollectionChange;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long version;

    RealmResults(RealmStore store, Class<E> clazz, Supplier<List<E>> query) {
        this.store = store;
        this.clazz = clazz;
        this.query = query;
    }

    private synchronized List<E> rows() {
        long now = store.version();
        if (rows == null || now != version || store.inTransaction()) {
            rows = query.get();
            version = now;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, clazz, this);
    }

    public RealmResults<E> sort(String field) {
        return where().sort(field).findAll();
    }

    public E first() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(0);
    }

    public E last() {
        List<E> r = rows();
        if (r.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return r.get(r.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        List<E> r = new ArrayList<>(rows());
        for (E e : r) {
            RealmObject o = (RealmObject) e;
            if (!o.realmDeleted) o.deleteFromRealm();
        }
        return !r.isEmpty();
    }

    /** Calls onChange (on this thread's Looper) after each commit that changes these results or their objects. */
    RealmStore.Listener watch(Runnable onChange) {
        int[] last = {RealmStore.fingerprint(rows(), 2)};
        return store.listen(() -> {
            int now = RealmStore.fingerprint(rows(), 2);
            if (now != last[0]) {
                last[0] = now;
                onChange.run();
            }
        });
    }

    void unwatch(RealmStore.Listener listener) {
        store.unlisten(listener);
    }

    /** Emits these results now and again after each commit that changes them. */
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            emitter.onNext(this);
            RealmStore.Listener l = watch(() -> emitter.onNext(this));
            emitter.setCancellable(() -> unwatch(l));
        }, BackpressureStrategy.LATEST);
    }

    public Observable<CollectionChange<RealmResults<E>>> asChangesetObservable() {
        return Observable.create(emitter -> {
            emitter.onNext(new CollectionChange<>(this));
            RealmStore.Listener l = watch(() -> emitter.onNext(new CollectionChange<>(this)));
            emitter.setCancellable(() -> unwatch(l));
        });
    }
}
