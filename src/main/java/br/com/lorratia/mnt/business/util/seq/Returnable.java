/*
 * Argument-free supplier whose call produces a value of type T on demand.
 */
package br.com.lorratia.mnt.business.util.seq;

public interface Returnable<T> {
    T call();
}
