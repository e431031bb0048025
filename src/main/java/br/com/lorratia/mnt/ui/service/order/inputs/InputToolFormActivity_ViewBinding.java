/*
 * For the tool form, the resource amount field calls onResourceAmountFocusChange on each focus
 * change. The tool picker sends debounced clicks, and focus changes with hasFocus. The done
 * checkbox reports each toggle. unbind clears these, then the date range and task picker bindings
 * clear theirs.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the resource amount field, the tool picker and the done checkbox to the date range bindings.
 */
public final class InputToolFormActivity_ViewBinding extends DateRangeInputFormActivity_ViewBinding {
  private InputToolFormActivity target;

  private View viewFormResourceamountText;

  private View viewFormToolPicker;

  private View viewFormIsdoneCheckbox;

  @UiThread
  public InputToolFormActivity_ViewBinding(InputToolFormActivity target) {
    // The one-argument form looks up every id from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputToolFormActivity_ViewBinding(final InputToolFormActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // form_resourceamount_text is separate from the parent's form_amount_text, so both fields are
    // bound.
    view = Utils.findRequiredView(source, R.id.form_resourceamount_text, "method 'onResourceAmountFocusChange'");
    viewFormResourceamountText = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // No arguments are passed, so gaining and losing focus look alike to the target.
        target.onResourceAmountFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.form_tool_picker, "method 'onClickTool' and method 'onSelectTool'");
    viewFormToolPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTool();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectTool(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_isdone_checkbox, "method 'onIsDoneChanged'");
    viewFormIsdoneCheckbox = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The checked state is dropped, so onIsDoneChanged runs alike on checking and unchecking.
        target.onIsDoneChanged();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputToolFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewFormResourceamountText.setOnFocusChangeListener(null);
    viewFormResourceamountText = null;
    viewFormToolPicker.setOnClickListener(null);
    viewFormToolPicker.setOnFocusChangeListener(null);
    viewFormToolPicker = null;
    ((CompoundButton) viewFormIsdoneCheckbox).setOnCheckedChangeListener(null);
    viewFormIsdoneCheckbox = null;

    // The parent runs last, clearing the amount field and date pickers, and then the task picker.
    super.unbind();
  }
}
