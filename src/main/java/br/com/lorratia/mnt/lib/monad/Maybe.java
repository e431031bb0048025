/*
 * Static IMaybe factories: maybe chooses the case by a null check, while just and nothing pick a
 * case without checking.
 */
package br.com.lorratia.mnt.lib.monad;

public class Maybe {
    public static <T> IMaybe<T> maybe(T value) {
        if(value == null) {
            return new Nothing<>();
        } else {
            return new Just<>(value);
        }
    }
    public static <T> IMaybe<T> just(T value) {
        return new Just<>(value);
    }
    public static <T> IMaybe<T> nothing() {
        return new Nothing<>();
    }
    /**
     * An existing IMaybe is returned as it is, so wrapping never nests.
     */
    public static <T> IMaybe<T> maybe(IMaybe<T> maybe) {
        return maybe;
    }
}
