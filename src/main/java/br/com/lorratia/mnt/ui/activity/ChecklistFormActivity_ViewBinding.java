/*
 * Wires the views of ChecklistFormActivity to its handler methods: a checkbox forwards its checked
 * state, and the task, step and worker pickers each forward clicks and focus changes. Every view
 * is looked up as required under the given source view and kept in a field, so unbind can detach
 * its listeners. unbind may run once; afterwards the target and the view fields are null.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class ChecklistFormActivity_ViewBinding implements Unbinder {
  private ChecklistFormActivity target;

  /**
   * Each view field keeps one wired view so unbind can remove the listeners set on it.
   */
  private View view2131363242;

  private View view2131363215;

  private View view2131363233;

  private View view2131363231;

  @UiThread
  public ChecklistFormActivity_ViewBinding(ChecklistFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChecklistFormActivity_ViewBinding(final ChecklistFormActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.form_isdone_checkbox, "method 'onCheckboxChanged'");
    view2131363215 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onCheckboxChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_task_picker, "method 'onClickTask' and method 'onSelectTask'");
    view2131363233 = view;
    // DebouncingOnClickListener ignores a click that arrives right after another, so a quick
    // double tap reaches onClickTask once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTask();
      }
    });
    // Both gaining and losing focus reach onSelectTask, with the flag telling which.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectTask(p1);
      }
    });
    // The step and worker pickers below are wired the same way as the task picker.
    view = Utils.findRequiredView(source, R.id.form_step_picker, "method 'onClickStep' and method 'onSelectStep'");
    view2131363231 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStep();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectStep(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_worker_picker, "method 'onClickWorker' and method 'onSelectWorker'");
    view2131363242 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWorker();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectWorker(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is cleared first, so a second unbind throws before it touches the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    ((CompoundButton) view2131363215).setOnCheckedChangeListener(null);
    view2131363215 = null;
    view2131363233.setOnClickListener(null);
    view2131363233.setOnFocusChangeListener(null);
    view2131363233 = null;
    view2131363231.setOnClickListener(null);
    view2131363231.setOnFocusChangeListener(null);
    view2131363231 = null;
    view2131363242.setOnClickListener(null);
    view2131363242.setOnFocusChangeListener(null);
    view2131363242 = null;
  }
}
