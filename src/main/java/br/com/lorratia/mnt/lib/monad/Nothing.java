package br.com.lorratia.mnt.lib.monad;

import br.com.lorratia.mnt.business.util.seq.Action;
import br.com.lorratia.mnt.business.util.seq.Fn;
import br.com.lorratia.mnt.business.util.seq.Function;
import br.com.lorratia.mnt.business.util.seq.Returnable;

/**
 * Case without a value: defaults are used, functions and actions are skipped, and fromJust
 * throws.
 */
public class Nothing<A> implements IMaybe<A> {

    @Override
    public boolean isJust() {
        return false;
    }

    @Override
    public boolean isNothing() {
        return true;
    }

    @Override
    public A fromJust() {
        throw new IllegalStateException("fromJust called on Nothing");
    }

    @Override
    public A fromMaybe(A def) {
        return def;
    }

    @Override
    public A fromMaybe(Returnable<A> a) {
        return a.call();
    }

    @Override
    public <B> B maybe(B def, Function<B, A> fn) {
        return def;
    }

    @Override
    public <B> IMaybe<B> bind(Function<B, A> function) {
        return new Nothing<>();
    }

    @Override
    public IMaybe<A> otherwise(Fn fn) {
        fn.call();
        return this;
    }

    @Override
    public IMaybe<A> then(Action<A> action) {
        return this;
    }
}
