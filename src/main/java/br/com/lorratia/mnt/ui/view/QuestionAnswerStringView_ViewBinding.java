/*
 * Binds the free-text field and its TextInputLayout into a QuestionAnswerStringView and releases
 * them on unbind. It uses the same two ids as the number binding but is typed for this view class.
 */
package br.com.lorratia.mnt.ui.view;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public final class QuestionAnswerStringView_ViewBinding implements Unbinder {
  private QuestionAnswerStringView target;

  public QuestionAnswerStringView_ViewBinding(QuestionAnswerStringView target) {
    this(target, target);
  }

  public QuestionAnswerStringView_ViewBinding(QuestionAnswerStringView target, View source) {
    this.target = target;

    // The EditText at R.id.field and the TextInputLayout at R.id.hint_helper must both exist in
    // source; if either is missing, construction throws before the second field is set.
    target.fieldView = Utils.findRequiredViewAsType(source, R.id.field, "field 'fieldView'", EditText.class);
    target.hintHelper = Utils.findRequiredViewAsType(source, R.id.hint_helper, "field 'hintHelper'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    QuestionAnswerStringView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fieldView = null;
    target.hintHelper = null;
  }
}
