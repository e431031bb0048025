/*
 * Binds a text label and a spinner of choices into a QuestionAnswerOptionView and clears them on
 * unbind. The view at R.id.options must be an AppCompatSpinner, or the typed lookup throws.
 */
package br.com.lorratia.mnt.ui.view;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class QuestionAnswerOptionView_ViewBinding implements Unbinder {
  private QuestionAnswerOptionView target;

  public QuestionAnswerOptionView_ViewBinding(QuestionAnswerOptionView target) {
    this(target, target);
  }

  public QuestionAnswerOptionView_ViewBinding(QuestionAnswerOptionView target, View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, R.id.label, "field 'label'", TextView.class);
    target.options = Utils.findRequiredViewAsType(source, R.id.options, "field 'options'", AppCompatSpinner.class);
  }

  @Override
  public void unbind() {
    QuestionAnswerOptionView target = this.target;
    // Because this.target is set to null before the fields are cleared, any repeated unbind fails
    // at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.options = null;
  }
}
