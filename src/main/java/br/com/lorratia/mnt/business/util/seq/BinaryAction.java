/*
 * Two-argument callback with no result, run through call for side effects.
 */
package br.com.lorratia.mnt.business.util.seq;

public interface BinaryAction<T, U> {
    void call(T t, U u);
}
