package br.com.lorratia.mnt.business.util.seq;

/**
 * Callback taking no arguments and returning nothing; IMaybe.otherwise runs one when there is no
 * value.
 */
public interface Fn {
    void call();
}
