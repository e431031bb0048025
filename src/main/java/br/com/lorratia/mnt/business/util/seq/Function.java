/*
 * One-argument function; the result type parameter comes before the argument type.
 */
package br.com.lorratia.mnt.business.util.seq;

public interface Function<Ret, Arg> {
    Ret call(Arg arg);
}
