// Stand-in for rxbinding2's support-v4 module (RxViewPager), taking the androidx ViewPager the app uses.
package com.jakewharton.rxbinding2.support.v4.view;

import androidx.viewpager.widget.ViewPager;

import com.jakewharton.rxbinding2.InitialValueObservable;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

public final class RxViewPager {

    private RxViewPager() {
    }

    /** Emits the current page on subscribe, then each newly selected page. */
    public static InitialValueObservable<Integer> pageSelections(final ViewPager view) {
        return new InitialValueObservable<Integer>() {
            @Override
            protected void subscribeListener(final Observer<? super Integer> observer) {
                final ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Emits even after disposal until onDispose has removed the listener,
                        // whereas rxbinding2's listener drops pages once disposed.
                        observer.onNext(position);
                    }
                };
                observer.onSubscribe(new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        view.removeOnPageChangeListener(listener);
                    }
                });
                view.addOnPageChangeListener(listener);
            }

            @Override
            protected Integer getInitialValue() {
                return view.getCurrentItem();
            }
        };
    }
}
