/*
 * For the speciality form, the resource amount field calls onResourceAmountFocusChange on each
 * focus change. The speciality picker sends debounced clicks, and focus changes with hasFocus.
 * unbind clears these before the date range and task picker bindings clear theirs.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the resource amount field and the speciality picker to the date range bindings.
 */
public final class InputSpecialityFormActivity_ViewBinding extends DateRangeInputFormActivity_ViewBinding {
  private InputSpecialityFormActivity target;

  private View viewFormResourceamountText;

  private View viewFormSpecialityPicker;

  @UiThread
  public InputSpecialityFormActivity_ViewBinding(InputSpecialityFormActivity target) {
    // The one-argument form looks up every id from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputSpecialityFormActivity_ViewBinding(final InputSpecialityFormActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // This id differs from the parent's form_amount_text, so both amount fields keep their own
    // listeners.
    view = Utils.findRequiredView(source, R.id.form_resourceamount_text, "method 'onResourceAmountFocusChange'");
    viewFormResourceamountText = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // No arguments are passed, so the call cannot tell gaining focus from losing it.
        target.onResourceAmountFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.form_speciality_picker, "method 'onClickSpeciality' and method 'onSelectSpeciality'");
    viewFormSpecialityPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSpeciality();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectSpeciality(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputSpecialityFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewFormResourceamountText.setOnFocusChangeListener(null);
    viewFormResourceamountText = null;
    viewFormSpecialityPicker.setOnClickListener(null);
    viewFormSpecialityPicker.setOnFocusChangeListener(null);
    viewFormSpecialityPicker = null;

    // The parent then clears the amount field and date pickers, and after them the task picker.
    super.unbind();
  }
}
