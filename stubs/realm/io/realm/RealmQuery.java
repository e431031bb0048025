// Stand-in for io.realm.RealmQuery (Realm Java 10.15.1). Field names are the model's Java field
// names; a dotted path goes through linked objects and lists, and a condition on a path through a
// list holds when any element satisfies it. Conditions are joined by AND unless or() stands between
// them (AND binds tighter); not() negates the next condition or group.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    /** An open group: OR-ed branches, each a list of AND-ed conditions. */
    private static final class Group {
        final boolean negate;
        final List<List<Predicate<Object>>> branches = new ArrayList<>();

        Group(boolean negate) {
            this.negate = negate;
            branches.add(new ArrayList<>());
        }

        Predicate<Object> compile() {
            List<List<Predicate<Object>>> copy = new ArrayList<>();
            for (List<Predicate<Object>> b : branches) copy.add(new ArrayList<>(b));
            return o -> {
                for (List<Predicate<Object>> b : copy) {
                    if (b.stream().allMatch(t -> t.test(o))) return true;
                }
                return false;
            };
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmResults<E> parent;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;
    private boolean negateNext;

    /**
     * No thread or closed-instance check is made here, unlike Realm, which throws
     * IllegalStateException when a query is built or run on a closed Realm or from a thread other
     * than the one that opened it.
     */
    RealmQuery(RealmStore store, Class<E> clazz, RealmResults<E> parent) {
        this.store = store;
        this.clazz = clazz;
        this.parent = parent;
        groups.push(new Group(false));
    }

    // ---------------------------------------------------------------------------------- paths

    private Field[] path(String name) {
        String[] parts = name.split("\\.");
        Field[] fields = new Field[parts.length];
        Class<?> type = clazz;
        for (int i = 0; i < parts.length; i++) {
            Field f = type == null ? null : RealmStore.schema(type).byName.get(parts[i]);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + clazz.getSimpleName() + "'.");
            }
            fields[i] = f;
            type = RealmStore.linkedClass(f);
        }
        return fields;
    }

    /** The values at the end of the path; lists on the way are opened, the last one only if openLast. */
    private static void collect(Object o, Field[] path, int i, boolean openLast, List<Object> out) {
        Object v = RealmStore.get(path[i], o);
        boolean last = i == path.length - 1;
        Object[] items = v instanceof List && (!last || openLast) ? ((List<?>) v).toArray() : new Object[]{v};
        for (Object item : items) {
            if (last || item == null) out.add(item);
            else collect(item, path, i + 1, openLast, out);
        }
    }

    private static Object first(Object o, Field[] path) {
        List<Object> values = new ArrayList<>();
        collect(o, path, 0, false, values);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return integral ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    // ---------------------------------------------------------------------------------- building

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (negateNext) {
            condition = condition.negate();
            negateNext = false;
        }
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> any(String field, boolean openLast, Predicate<Object> test) {
        Field[] p = path(field);
        return add(o -> {
            List<Object> values = new ArrayList<>();
            collect(o, p, 0, openLast, values);
            for (Object v : values) {
                if (test.test(v)) return true;
            }
            return false;
        });
    }

    /**
     * Lower-cases all of Unicode, whereas Realm's Case.INSENSITIVE matching works only for Latin-1
     * characters.
     */
    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return casing == Case.INSENSITIVE && value != null
                ? any(field, true, v -> v instanceof String && lower((String) v).equals(lower(value)))
                : any(field, true, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return any(field, true, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return any(field, true, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return any(field, true, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return any(field, true, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        negateNext = !negateNext;
        return equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        negateNext = !negateNext;
        return equalTo(field, value);
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return casing == Case.INSENSITIVE
                ? any(field, true, v -> v instanceof String && lower((String) v).contains(lower(value)))
                : any(field, true, v -> v instanceof String && ((String) v).contains(value));
    }

    /** Matches when the field equals one of the values; an empty array matches nothing. */
    public RealmQuery<E> in(String field, String[] values) {
        List<String> list = Arrays.asList(values);
        return any(field, true, list::contains);
    }

    public RealmQuery<E> isNull(String field) {
        return any(field, false, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String field) {
        negateNext = !negateNext;
        return isNull(field);
    }

    /** An empty string or list. */
    public RealmQuery<E> isEmpty(String field) {
        return any(field, false, v -> "".equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty());
    }

    public RealmQuery<E> isNotEmpty(String field) {
        negateNext = !negateNext;
        return isEmpty(field);
    }

    public RealmQuery<E> alwaysFalse() {
        return add(o -> false);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new IllegalStateException("endGroup() without beginGroup()");
        Group g = groups.pop();
        Predicate<Object> p = g.compile();
        return add(g.negate ? p.negate() : p);
    }

    public RealmQuery<E> or() {
        groups.peek().branches.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    // ---------------------------------------------------------------------------------- sorting

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort sort) {
        return sort(new String[]{field}, new Sort[]{sort});
    }

    /** Sorts by the first field, ties by the next; a later sort call comes before the earlier ones. */
    public RealmQuery<E> sort(String[] fields, Sort[] sorts) {
        Comparator<Object> c = null;
        for (int i = 0; i < fields.length; i++) {
            Field[] p = path(fields[i]);
            Comparator<Object> one = (a, b) -> compare(first(a, p), first(b, p));
            if (sorts[i] == Sort.DESCENDING) one = one.reversed();
            c = c == null ? one : c.thenComparing(one);
        }
        if (c != null) order = order == null ? c : c.thenComparing(order);
        return this;
    }

    // ---------------------------------------------------------------------------------- results

    @SuppressWarnings("unchecked")
    private List<E> run(Predicate<Object> where, Comparator<Object> by) {
        List<E> base = parent != null ? new ArrayList<>(parent) : store.rows(clazz);
        List<E> out = new ArrayList<>();
        for (E e : base) {
            if (where.test(e)) out.add(e);
        }
        if (by != null) out.sort((Comparator<? super E>) by);
        return out;
    }

    /** Live results: they run the query again whenever the store has changed since they last ran it. */
    public RealmResults<E> findAll() {
        if (groups.size() != 1) throw new IllegalStateException("Missing endGroup()");
        Predicate<Object> where = groups.peek().compile();
        Comparator<Object> by = order;
        return new RealmResults<>(store, clazz, () -> run(where, by));
    }

    /**
     * Runs the query at once on the calling thread, so the results are ready on return; in Realm
     * they start unloaded and empty and fill in later through the Looper.
     */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
