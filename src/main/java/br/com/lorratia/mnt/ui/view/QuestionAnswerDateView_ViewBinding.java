/*
 * Wires a QuestionAnswerDateView to its text field and its hint layout, and sends the field's
 * clicks and focus changes to the view's own handlers. The field is also kept in fieldViewRef so
 * that unbind can remove both listeners after the target's fields are nulled.
 */
package br.com.lorratia.mnt.ui.view;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public final class QuestionAnswerDateView_ViewBinding implements Unbinder {
  private QuestionAnswerDateView target;

  private View fieldViewRef;

  public QuestionAnswerDateView_ViewBinding(QuestionAnswerDateView target) {
    this(target, target);
  }

  public QuestionAnswerDateView_ViewBinding(final QuestionAnswerDateView target, View source) {
    this.target = target;

    View view;
    // The long description only names the field and the two methods in the exception that is
    // thrown when R.id.field is missing.
    view = Utils.findRequiredView(source, R.id.field, "field 'fieldView', method 'onFieldClick', and method 'onFieldEditorAction'");
    target.fieldView = Utils.castView(view, R.id.field, "field 'fieldView'", EditText.class);
    fieldViewRef = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous click's handling is
    // released, so rapid taps call onFieldClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFieldClick();
      }
    });
    // Focus changes, not editor actions, call onFieldEditorAction, passing whether the field
    // gained or lost focus.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focused, boolean hasFocus) {
        target.onFieldEditorAction(hasFocus);
      }
    });
    target.hintHelper = Utils.findRequiredViewAsType(source, R.id.hint_helper, "field 'hintHelper'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    QuestionAnswerDateView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fieldView = null;
    target.hintHelper = null;

    // The listeners are removed through the saved reference because target.fieldView was already
    // set to null above.
    fieldViewRef.setOnClickListener(null);
    fieldViewRef.setOnFocusChangeListener(null);
    fieldViewRef = null;
  }
}
