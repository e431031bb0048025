/*
 * For the third part form, the third part picker sends debounced clicks, and focus changes with
 * hasFocus. The start and end pickers each get a fresh click listener. unbind clears these and
 * then hands over to the date range and task picker bindings.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the third part picker. The date clicks are bound again because the activity annotates
 * its overrides; the parent's focus listeners stay.
 */
public final class InputThirdPartFormActivity_ViewBinding extends DateRangeInputFormActivity_ViewBinding {
  private InputThirdPartFormActivity target;

  private View viewFormThirdpartPicker;

  private View viewFormStartdatePicker;

  private View viewFormEnddatePicker;

  @UiThread
  public InputThirdPartFormActivity_ViewBinding(InputThirdPartFormActivity target) {
    // The one-argument form looks up every id from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputThirdPartFormActivity_ViewBinding(final InputThirdPartFormActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.form_thirdpart_picker, "method 'onClickThirdPart' and method 'onSelectThirdPart'");
    viewFormThirdpartPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickThirdPart();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // hasFocus is passed, so this runs both when the picker gains focus and when it loses it.
        target.onSelectThirdPart(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_startdate_picker, "method 'onClickStartDate'");
    viewFormStartdatePicker = view;
    // A View holds one click listener, so this replaces the parent's; both call the same
    // onClickStartDate on the same target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.form_enddate_picker, "method 'onClickEndDate'");
    viewFormEnddatePicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEndDate();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputThirdPartFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewFormThirdpartPicker.setOnClickListener(null);
    viewFormThirdpartPicker.setOnFocusChangeListener(null);
    viewFormThirdpartPicker = null;
    // Only the click listener is cleared here; the parent's unbind then clears click and focus on
    // these same views.
    viewFormStartdatePicker.setOnClickListener(null);
    viewFormStartdatePicker = null;
    viewFormEnddatePicker.setOnClickListener(null);
    viewFormEnddatePicker = null;

    super.unbind();
  }
}
