/*
 * Present case of IMaybe that wraps one value: every accessor returns that value, every default is
 * ignored, and otherwise returns this without using its argument.
 */
package br.com.lorratia.mnt.lib.monad;

import br.com.lorratia.mnt.business.util.seq.Action;
import br.com.lorratia.mnt.business.util.seq.Fn;
import br.com.lorratia.mnt.business.util.seq.Function;
import br.com.lorratia.mnt.business.util.seq.Returnable;

public class Just<A> implements IMaybe<A> {

    private A value;

    public Just(A val) {
        this.value = val;
    }

    /**
     * The result goes through Maybe.maybe, so a function that returns null yields the empty case
     * rather than a Just holding null.
     */
    public <B> IMaybe<B> bind(Function<B, A> function) {
        return Maybe.maybe(function.call(this.value));
    }

    /**
     * Runs the action for its side effect, then returns this so more calls can be chained.
     */
    public IMaybe<A> then(Action<A> action) {
        action.call(this.value);
        return this;
    }

    @Override
    public A fromJust() {
        return this.value;
    }

    @Override
    public A fromMaybe(A def) {
        return this.value;
    }

    @Override
    public A fromMaybe(Returnable<A> a) {
        return this.value;
    }

    @Override
    public <B> B maybe(B def, Function<B, A> fn) {
        return fn.call(this.value);
    }

    @Override
    public boolean isJust() {
        return true;
    }

    @Override
    public boolean isNothing() {
        return false;
    }

    @Override
    public IMaybe<A> otherwise(Fn fn) {
        return this;
    }

}
