/*
 * Binds answersLayout and dummy of ChecklistAnswersActivity to required views found by id, and
 * clears both fields again on unbind.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ChecklistAnswersActivity_ViewBinding implements Unbinder {
  private ChecklistAnswersActivity target;

  @UiThread
  public ChecklistAnswersActivity_ViewBinding(ChecklistAnswersActivity target) {
    // Uses the window's decor view as the root in which the ids are looked up.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChecklistAnswersActivity_ViewBinding(ChecklistAnswersActivity target, View source) {
    this.target = target;

    target.answersLayout = Utils.findRequiredViewAsType(source, R.id.answers_layout, "field 'answersLayout'", LinearLayout.class);
    target.dummy = Utils.findRequiredView(source, R.id.dummy, "field 'dummy'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ChecklistAnswersActivity target = this.target;
    // A second unbind throws, since target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.answersLayout = null;
    target.dummy = null;
  }
}
