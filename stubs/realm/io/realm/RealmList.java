// Stand-in for io.realm.RealmList (Realm Java 10.15.1): a list field of a model. A list that belongs
// to a stored object copies the objects added to it into the store, as a managed RealmList does.
package io.realm;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmList<E> extends java.util.ArrayList<E> {

    transient RealmStore store;

    public RealmList() {
    }

    @SuppressWarnings("unchecked")
    private E adopt(E e) {
        return store != null && e instanceof RealmObject
                ? (E) store.copyIn((RealmObject) e, true, new IdentityHashMap<>()) : e;
    }

    @Override
    public boolean add(E e) {
        return super.add(adopt(e));
    }

    @Override
    public void add(int index, E e) {
        super.add(index, adopt(e));
    }

    @Override
    public E set(int index, E e) {
        return super.set(index, adopt(e));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean addAll(Collection<? extends E> c) {
        for (Object e : c.toArray()) add((E) e);
        return !c.isEmpty();
    }

    /** Replaces the contents as they are (already stored or detached) and records the owning store. */
    @SuppressWarnings("unchecked")
    void reset(List<?> items, RealmStore owner) {
        store = owner;
        super.clear();
        super.addAll((Collection<? extends E>) items);
    }
}
