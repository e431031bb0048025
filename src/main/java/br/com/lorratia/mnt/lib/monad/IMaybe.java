/*
 * Optional-value contract with a present case and an empty case: callers test with isJust or
 * isNothing, read with fromJust or fromMaybe, and chain with bind and then.
 */
package br.com.lorratia.mnt.lib.monad;

import br.com.lorratia.mnt.business.util.seq.Action;
import br.com.lorratia.mnt.business.util.seq.Fn;
import br.com.lorratia.mnt.business.util.seq.Function;
import br.com.lorratia.mnt.business.util.seq.Returnable;

public interface IMaybe<A> {
    boolean isJust();
    boolean isNothing();
    A fromJust();
    A fromMaybe(A a);
    A fromMaybe(Returnable<A> a);
    <B> B maybe(B b, Function<B, A> fn);
    <B> IMaybe<B> bind(Function<B, A> function);
    IMaybe<A> otherwise(Fn fn);
    IMaybe<A> then(Action<A> action);
}
