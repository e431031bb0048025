/*
 * Single-argument callback with no result, run through call for side effects.
 */
package br.com.lorratia.mnt.business.util.seq;

public interface Action<Arg> {
    void call(Arg arg);
}
