/*
 * Wires ChecklistFragment's list and floating button to a layout and sends button clicks to
 * onClickAddChecklist; unbind reverses this.
 */
package br.com.lorratia.mnt.ui.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ChecklistFragment_ViewBinding implements Unbinder {
  private ChecklistFragment target;

  private View view7f1300a8;

  public ChecklistFragment_ViewBinding(final ChecklistFragment target, View source) {
    this.target = target;

    View view;
    // Optional lookup: a layout without this id leaves recyclerView null rather than throwing, so
    // the fragment must cope with a null list.
    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.checklist, "field 'recyclerView'", RecyclerView.class);
    // One lookup serves both the fab field and the click handler, so the button is required even
    // though the list is not.
    view = Utils.findRequiredView(source, R.id.checklist_fab, "method 'onClickAddChecklist'");
    target.fab = Utils.castView(view, R.id.checklist_fab, "field 'fab'", FloatingActionButton.class);
    view7f1300a8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddChecklist();
      }
    });
  }

  @Override
  public void unbind() {
    final ChecklistFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.fab = null;

    // Clearing the listener drops the button's reference back to the fragment through the
    // anonymous callback.
    view7f1300a8.setOnClickListener(null);
    view7f1300a8 = null;
  }
}
