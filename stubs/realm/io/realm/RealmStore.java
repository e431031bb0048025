// Stand-in for the storage core of Realm Java 10.15.1 (io.realm:realm-android-library, whose native
// library runs only on Android): one in-memory store shared by every Realm instance of the process.
// A stored (managed) object is the model instance itself, kept in a table per model class and keyed
// by its @PrimaryKey value when it has one. One thread at a time holds the write transaction; the
// transaction keeps a copy of every stored value so that cancelling it restores them. Another thread
// reading the tables meanwhile waits for the commit (Realm shows it the last committed state).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

import io.realm.annotations.PrimaryKey;

final class RealmStore {

    /** The persisted fields of a model class (up to RealmObject), its primary key and no-arg constructor. */
    static final class Schema {
        final Class<?> type;
        final Field[] fields;
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
        private Constructor<?> constructor;

        Schema(Class<?> type) {
            this.type = type;
            List<Field> list = new ArrayList<>();
            // Fields declared on superclasses between the model class and RealmObject are
            // persisted here too, whereas Realm's annotation processor rejects a model class that
            // extends anything other than RealmObject or implements RealmModel.
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, transient and synthetic fields are skipped, so a field marked
                    // @Ignore is stored, copied and restored here like any other, whereas Realm
                    // leaves @Ignore fields out of the schema.
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                    byName.putIfAbsent(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                }
            }
            fields = list.toArray(new Field[0]);
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                constructor = null;
            }
        }

        RealmObject newInstance() {
            if (constructor == null) {
                throw new IllegalStateException(type.getName() + " needs a constructor with no arguments");
            }
            try {
                return (RealmObject) constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A registered change callback, run on the Looper of the thread that registered it (or at once without one). */
    final class Listener {
        private final Handler handler;
        private final Runnable check;

        Listener(Handler handler, Runnable check) {
            this.handler = handler;
            this.check = check;
        }

        void fire() {
            Runnable run = () -> {
                if (listeners.contains(this)) check.run();
            };
            if (handler == null) run.run(); else handler.post(run);
        }
    }

    /** A list field's contents as they were when the transaction began. */
    private static final class SavedList {
        final List<Object> list;
        final Object[] items;

        SavedList(List<Object> list) {
            this.list = list;
            this.items = list.toArray();
        }
    }

    private static final Object NULL_KEY = new Object();
    private static final Map<Class<?>, Schema> SCHEMAS = new ConcurrentHashMap<>();

    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile long version;
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables;
    private IdentityHashMap<RealmObject, Object[]> savedValues;

    static Schema schema(Class<?> type) {
        return SCHEMAS.computeIfAbsent(type, Schema::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The model class a field links to (directly or as list element), or null for a value field. */
    static Class<?> linkedClass(Field f) {
        Class<?> type = f.getType();
        if (List.class.isAssignableFrom(type) && f.getGenericType() instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            type = arg instanceof Class ? (Class<?>) arg : Object.class;
        }
        return RealmObject.class.isAssignableFrom(type) ? type : null;
    }

    /** A hash of the values reachable from v (links followed depth levels deep), to tell whether data changed. */
    static int fingerprint(Object v, int depth) {
        if (v instanceof RealmObject) {
            RealmObject o = (RealmObject) v;
            int h = System.identityHashCode(o) * 31 + (o.realmDeleted ? 1 : 0);
            if (depth > 0) {
                for (Field f : schema(o.getClass()).fields) h = h * 31 + fingerprint(get(f, o), depth - 1);
            }
            return h;
        }
        if (v instanceof List) {
            int h = 1;
            for (Object e : ((List<?>) v).toArray()) h = h * 31 + fingerprint(e, depth);
            return h;
        }
        return Objects.hashCode(v);
    }

    long version() {
        return version;
    }

    // ---------------------------------------------------------------------------------- tables

    @SuppressWarnings("unchecked")
    <E> List<E> rows(Class<E> type) {
        if (!inTransaction()) {
            writeLock.lock();
            writeLock.unlock();
        }
        synchronized (this) {
            LinkedHashMap<Object, RealmObject> table = tables.get(type);
            return table == null ? new ArrayList<>() : new ArrayList<>((Collection<E>) table.values());
        }
    }

    private synchronized RealmObject find(Class<?> type, Object key) {
        LinkedHashMap<Object, RealmObject> table = tables.get(type);
        return table == null ? null : table.get(key);
    }

    private synchronized void insert(RealmObject o, Object key) {
        tables.computeIfAbsent(o.getClass(), c -> new LinkedHashMap<>()).put(key, o);
        o.realmStore = this;
        o.realmKey = key;
        o.realmDeleted = false;
        version++;
    }

    synchronized void remove(RealmObject o) {
        LinkedHashMap<Object, RealmObject> table = tables.get(o.getClass());
        if (table != null && table.get(o.realmKey) == o) table.remove(o.realmKey);
        o.realmDeleted = true;
        version++;
    }

    synchronized void removeAll() {
        for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
            for (RealmObject o : table.values()) o.realmDeleted = true;
        }
        tables.clear();
        version++;
    }

    // ---------------------------------------------------------------------------------- copies

    /**
     * Stores a managed copy of src and of the objects it links to. With update, an object whose
     * primary key is already stored is overwritten in place; without it, that is refused.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyIn(E src, boolean update, Map<RealmObject, RealmObject> done) {
        if (src == null || src.realmStore == this) return src;
        RealmObject known = done.get(src);
        if (known != null) return (E) known;
        Schema s = schema(src.getClass());
        Object key = new Object();
        RealmObject target = null;
        if (s.primaryKey != null) {
            Object pk = get(s.primaryKey, src);
            key = pk == null ? NULL_KEY : pk;
            target = find(src.getClass(), key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + pk
                        + " ('" + src.getClass().getSimpleName() + "')");
            }
        }
        if (target == null) {
            target = s.newInstance();
            insert(target, key);
        }
        done.put(src, target);
        for (Field f : s.fields) {
            set(f, target, copyValue(get(f, src), get(f, target), this, o -> copyIn(o, update, done)));
        }
        return (E) target;
    }

    /** A detached deep copy of a stored object. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> E copyOut(E src, Map<RealmObject, RealmObject> done) {
        if (src == null) return null;
        RealmObject known = done.get(src);
        if (known != null) return (E) known;
        Schema s = schema(src.getClass());
        RealmObject copy = s.newInstance();
        done.put(src, copy);
        for (Field f : s.fields) {
            set(f, copy, copyValue(get(f, src), get(f, copy), null, o -> copyOut(o, done)));
        }
        return (E) copy;
    }

    /** Copies one field value; linked objects go through link, lists are refilled into current when it is a RealmList. */
    @SuppressWarnings("unchecked")
    private static Object copyValue(Object v, Object current, RealmStore owner, UnaryOperator<RealmObject> link) {
        if (v instanceof RealmObject) return link.apply((RealmObject) v);
        if (v instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object e : ((List<?>) v).toArray()) items.add(e instanceof RealmObject ? link.apply((RealmObject) e) : copyValue(e, null, owner, link));
            RealmList<Object> list = current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
            list.reset(items, owner);
            return list;
        }
        if (v instanceof Date) return new Date(((Date) v).getTime());
        return v;
    }

    // ---------------------------------------------------------------------------------- transactions

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    @SuppressWarnings("unchecked")
    void begin() {
        if (inTransaction()) throw new IllegalStateException("The Realm is already in a write transaction.");
        writeLock.lock();
        synchronized (this) {
            savedTables = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                for (RealmObject o : e.getValue().values()) {
                    Field[] fields = schema(o.getClass()).fields;
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Object v = get(fields[i], o);
                        values[i] = v instanceof List ? new SavedList((List<Object>) v) : v;
                    }
                    savedValues.put(o, values);
                }
            }
        }
    }

    void commit() {
        if (!inTransaction()) throw new IllegalStateException("Not in a write transaction.");
        synchronized (this) {
            savedTables = null;
            savedValues = null;
            version++;
        }
        writeLock.unlock();
        for (Listener l : listeners) l.fire();
    }

    @SuppressWarnings("unchecked")
    void cancel() {
        if (!inTransaction()) throw new IllegalStateException("Not in a write transaction.");
        synchronized (this) {
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject o : table.values()) {
                    if (!savedValues.containsKey(o)) o.realmDeleted = true;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> e : savedValues.entrySet()) {
                RealmObject o = e.getKey();
                Field[] fields = schema(o.getClass()).fields;
                for (int i = 0; i < fields.length; i++) {
                    Object v = e.getValue()[i];
                    if (v instanceof SavedList) {
                        SavedList saved = (SavedList) v;
                        v = saved.list;
                        if (saved.list instanceof RealmList) {
                            ((RealmList<Object>) saved.list).reset(Arrays.asList(saved.items), this);
                        } else {
                            saved.list.clear();
                            saved.list.addAll(Arrays.asList(saved.items));
                        }
                    }
                    set(fields[i], o, v);
                }
                o.realmDeleted = false;
            }
            savedTables = null;
            savedValues = null;
            version++;
        }
        writeLock.unlock();
    }

    // ---------------------------------------------------------------------------------- notifications

    /** Runs check after every commit, on the calling thread's Looper when it has one. */
    Listener listen(Runnable check) {
        Looper looper = Looper.myLooper();
        // Without a Looper the check runs at once on the committing thread, whereas Realm throws
        // IllegalStateException when a change listener is added on a thread without a Looper.
        Listener l = new Listener(looper == null ? null : new Handler(looper), check);
        listeners.add(l);
        return l;
    }

    void unlisten(Listener l) {
        listeners.remove(l);
    }
}
