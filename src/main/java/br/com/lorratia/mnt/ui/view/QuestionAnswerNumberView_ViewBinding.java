/*
 * Looks up the number entry field and the TextInputLayout around it, stores both in a
 * QuestionAnswerNumberView, and sets both fields to null on unbind. No listeners are attached, so
 * unbind has nothing else to remove.
 */
package br.com.lorratia.mnt.ui.view;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public final class QuestionAnswerNumberView_ViewBinding implements Unbinder {
  private QuestionAnswerNumberView target;

  public QuestionAnswerNumberView_ViewBinding(QuestionAnswerNumberView target) {
    this(target, target);
  }

  /**
   * The one-argument constructor passes the target as source, so lookups search the view's own
   * hierarchy, and a missing id or a widget of the wrong type throws.
   */
  public QuestionAnswerNumberView_ViewBinding(QuestionAnswerNumberView target, View source) {
    this.target = target;

    target.fieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'fieldView'", EditText.class);
    target.hintHelper = Utils.findRequiredViewAsType(source, R.id.hint_helper, "field 'hintHelper'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    QuestionAnswerNumberView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fieldView = null;
    target.hintHelper = null;
  }
}
