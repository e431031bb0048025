/*
 * Binds an OrderActivity to its layout. It assigns the pager, the tab strip, the bottom bar, the
 * extensible layout and the previous and next buttons, and sends the two button clicks to the
 * activity's navigation methods. Each lookup throws if its id is missing or the view has another
 * type. unbind nulls those fields, removes both click listeners, and throws if called again.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

public final class OrderActivity_ViewBinding implements Unbinder {
  private OrderActivity target;

  private View view7f0a01f6;

  private View view7f0a01f4;

  public OrderActivity_ViewBinding(OrderActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public OrderActivity_ViewBinding(final OrderActivity target, View source) {
    this.target = target;

    View view;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_order, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.order_tabs, "field 'tabLayout'", SmartTabLayout.class);
    // One lookup serves both the field and the listener, so previous is stored as a Button and the
    // click handler goes on that same view.
    view = Utils.findRequiredView(source, R.id.previous, "field 'previous' and method 'onPreviousClick'");
    target.previous = Utils.castView(view, R.id.previous, "field 'previous'", Button.class);
    view7f0a01f6 = view;
    // The debouncing listener ignores repeat taps that arrive before the previous tap is handled,
    // so a fast double tap calls onPreviousClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviousClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.next, "field 'next' and method 'onNextClick'");
    target.next = Utils.castView(view, R.id.next, "field 'next'", Button.class);
    view7f0a01f4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottom_bar_layout, "field 'bottomBar'", LinearLayout.class);
    // Like every lookup here, this throws if the id is missing or the view is not a LinearLayout.
    target.extensibleLayout = Utils.findRequiredViewAsType(source, R.id.extensible_layout, "field 'extensibleLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    OrderActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.previous = null;
    target.next = null;
    target.bottomBar = null;
    target.extensibleLayout = null;

    // Removing the listeners releases the activity that each of them captured.
    view7f0a01f6.setOnClickListener(null);
    view7f0a01f6 = null;
    view7f0a01f4.setOnClickListener(null);
    view7f0a01f4 = null;
  }
}
