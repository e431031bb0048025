package br.com.lorratia.mnt.business.util.seq;

import java.util.List;

/**
 * Wraps a list to run an action on each element, in list order.
 */
public class Seq<T> {

    private final List<T> items;

    public Seq(List<T> items) {
        this.items = items;
    }

    public void each(Action<T> action) {
        for (T item : items) {
            action.call(item);
        }
    }
}
