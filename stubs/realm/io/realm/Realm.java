// Stand-in for io.realm.Realm (Realm Java 10.15.1), whose native core runs only on Android. Every
// instance works on one in-memory RealmStore for the process; Realm.init with a new application
// context starts an empty one, as a fresh app data folder would. A write transaction is held by one
// thread at a time (others wait), and cancelling it, or an exception in executeTransaction, restores
// what it changed.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static volatile RealmStore defaultStore = new RealmStore();
    private static Context initContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;
    private boolean writing;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != initContext) {
            initContext = app;
            defaultStore = new RealmStore();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return new Realm(defaultStore);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, null);
    }

    // ---------------------------------------------------------------------------------- transactions

    public void beginTransaction() {
        store.begin();
        writing = true;
    }

    public void commitTransaction() {
        writing = false;
        store.commit();
    }

    public void cancelTransaction() {
        writing = false;
        store.cancel();
    }

    /** True while this thread holds the write transaction (one Realm per thread, as in Realm). */
    public boolean isInTransaction() {
        return store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnError onError) {
        executeTransactionAsync(transaction, null, onError);
    }

    /**
     * Runs the transaction on its own Realm, then calls back on this thread's Looper (at once when
     * the thread has none). Called while this thread is in a transaction, it waits for the Looper.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        Looper looper = Looper.myLooper();
        Handler handler = looper == null ? null : new Handler(looper);
        Runnable run = () -> {
            Throwable failure = null;
            try (Realm realm = new Realm(store)) {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            Throwable error = failure;
            Runnable done = () -> {
                if (error == null && onSuccess != null) onSuccess.onSuccess();
                if (error != null && onError != null) onError.onError(error);
            };
            if (handler == null) done.run(); else handler.post(done);
        };
        if (handler != null && isInTransaction()) handler.post(run); else run.run();
    }

    // ---------------------------------------------------------------------------------- writes

    private static void requireObject(Object object) {
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
    }

    /** Stores a managed copy of object and what it links to; a primary key already stored is refused. */
    public <E extends RealmObject> E copyToRealm(E object) {
        requireObject(object);
        return store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E object : objects) {
            requireObject(object);
            out.add(store.copyIn(object, false, done));
        }
        return out;
    }

    /** Like copyToRealm, but an object whose primary key is stored overwrites it. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        requireObject(object);
        return store.copyIn(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        for (RealmObject object : objects) {
            requireObject(object);
            store.copyIn(object, true, done);
        }
    }

    public void deleteAll() {
        store.removeAll();
    }

    // ---------------------------------------------------------------------------------- reads

    // A row that another thread deleted meanwhile is still copied as it was read: in Realm each thread
    // reads its own snapshot, which the in-memory store does not keep.
    private static void requireStored(RealmObject object) {
        if (object == null || object.realmStore == null) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
    }

    /** A detached deep copy: later changes to it or to the stored object do not reach the other. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        requireStored(object);
        return RealmStore.copyOut(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        Map<RealmObject, RealmObject> done = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E object : objects) {
            requireStored(object);
            out.add(RealmStore.copyOut(object, done));
        }
        return out;
    }

    /** Results are always current here, so there is nothing to advance. */
    public void refresh() {
    }

    /** Closing the instance that began a transaction still open cancels it, releasing the write lock. */
    @Override
    public void close() {
        if (writing && isInTransaction()) cancelTransaction();
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
