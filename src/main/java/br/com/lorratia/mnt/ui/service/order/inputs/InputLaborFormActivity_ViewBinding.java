/*
 * The labor form's worker picker sends debounced clicks to onClickLabor and focus changes, with
 * hasFocus, to onSelectLabor. unbind clears them and then lets the date range and task picker
 * bindings clear theirs.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the worker picker to the date range bindings.
 */
public final class InputLaborFormActivity_ViewBinding extends DateRangeInputFormActivity_ViewBinding {
  private InputLaborFormActivity target;

  private View viewFormLaborPicker;

  @UiThread
  public InputLaborFormActivity_ViewBinding(InputLaborFormActivity target) {
    // The one-argument form looks up every id from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputLaborFormActivity_ViewBinding(final InputLaborFormActivity target, View source) {
    // The parent binds first, so the task picker and date range listeners are in place before the
    // worker picker's.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.form_labor_picker, "method 'onClickLabor' and method 'onSelectLabor'");
    viewFormLaborPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickLabor();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectLabor(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputLaborFormActivity target = this.target;
    // A second unbind throws here before any view is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewFormLaborPicker.setOnClickListener(null);
    viewFormLaborPicker.setOnFocusChangeListener(null);
    viewFormLaborPicker = null;

    super.unbind();
  }
}
