/*
 * Binds a checkbox and its text label from a view hierarchy into the fields of a
 * QuestionAnswerCheckboxView, then clears those fields through the ButterKnife Unbinder contract.
 * The constructor has to run before unbind, and unbind succeeds only once per instance.
 */
package br.com.lorratia.mnt.ui.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class QuestionAnswerCheckboxView_ViewBinding implements Unbinder {
  private QuestionAnswerCheckboxView target;

  public QuestionAnswerCheckboxView_ViewBinding(QuestionAnswerCheckboxView target) {
    this(target, target);
  }

  public QuestionAnswerCheckboxView_ViewBinding(QuestionAnswerCheckboxView target, View source) {
    this.target = target;

    target.option = Utils.findRequiredViewAsType(source, R.id.option, "field 'option'", CheckBox.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
  }

  @Override
  public void unbind() {
    QuestionAnswerCheckboxView target = this.target;
    // The first unbind sets target to null, so any later call fails here with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.option = null;
    target.label = null;
  }
}
