/*
 * Connects CancellationDialogFragment to its inflated layout: the constructor finds the reason
 * field and confirm button in source and routes confirm clicks to onClickCancel, and unbind later
 * detaches both.
 */
package br.com.lorratia.mnt.ui.fragment;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CancellationDialogFragment_ViewBinding implements Unbinder {
  private CancellationDialogFragment target;

  private View view7f130064;

  public CancellationDialogFragment_ViewBinding(final CancellationDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // Required lookup: throws if the layout lacks this id or the view is not an EditText.
    target.cancellationReasonText = Utils.findRequiredViewAsType(source, R.id.cancellation_reason, "field 'cancellationReasonText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.confirm_cancel, "method 'onClickCancel'");
    view7f130064 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    final CancellationDialogFragment target = this.target;
    // A second unbind fails here instead of touching the already cleared view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancellationReasonText = null;

    view7f130064.setOnClickListener(null);
    view7f130064 = null;
  }
}
