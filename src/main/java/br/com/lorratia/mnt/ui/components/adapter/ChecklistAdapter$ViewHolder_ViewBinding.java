/*
 * Looks up the five views of one checklist row by resource id inside the given source view and
 * stores them in the row holder's fields, then sets those fields back to null when unbind is
 * called.
 */
package br.com.lorratia.mnt.ui.components.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ChecklistAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ChecklistAdapter.ViewHolder target;

  public ChecklistAdapter$ViewHolder_ViewBinding(ChecklistAdapter.ViewHolder target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is not found under source or
    // the view found has another type.
    target.stepText = Utils.findRequiredViewAsType(source, R.id.step_text, "field 'stepText'", TextView.class);
    target.stepWorker = Utils.findRequiredViewAsType(source, R.id.step_worker, "field 'stepWorker'", TextView.class);
    target.answersIcon = Utils.findRequiredViewAsType(source, R.id.answers_icon, "field 'answersIcon'", ImageView.class);
    target.doneIcon = Utils.findRequiredViewAsType(source, R.id.done_icon, "field 'doneIcon'", ImageView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.step, "field 'layout'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    ChecklistAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws. Nulling target before the fields keeps
    // each binding clearable only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stepText = null;
    target.stepWorker = null;
    target.answersIcon = null;
    target.doneIcon = null;
    target.layout = null;
  }
}
