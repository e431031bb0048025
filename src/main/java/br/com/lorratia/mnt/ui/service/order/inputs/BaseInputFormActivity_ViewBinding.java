/*
 * Binds the task picker of an input form activity. A debounced click calls onClickTask, and a
 * focus change calls onSelectTask with whether the picker now has focus. unbind removes both
 * listeners and drops the references; the subclasses here call it last from their own unbind.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Opens the task picker on a click or on focus. Not final: the input form bindings extend it.
 */
public class BaseInputFormActivity_ViewBinding implements Unbinder {
  private BaseInputFormActivity target;

  private View viewFormTaskPicker;

  @UiThread
  public BaseInputFormActivity_ViewBinding(final BaseInputFormActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException if the layout lacks this id, with the bound
    // methods in the message.
    view = Utils.findRequiredView(source, R.id.form_task_picker, "method 'onClickTask' and method 'onSelectTask'");
    viewFormTaskPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTask();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectTask(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseInputFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a repeated unbind throw rather than touch the views again.
    this.target = null;

    viewFormTaskPicker.setOnClickListener(null);
    viewFormTaskPicker.setOnFocusChangeListener(null);
    viewFormTaskPicker = null;
  }
}
