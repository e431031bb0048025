/*
 * Binds the single no-results container of a NoResultFoundAdapter.ViewHolder. The constructor
 * throws if the id is missing or the view is not a LinearLayout. unbind clears the field once and
 * throws if called again.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NoResultFoundAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NoResultFoundAdapter.ViewHolder target;

  public NoResultFoundAdapter$ViewHolder_ViewBinding(NoResultFoundAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.viewNoResults = Utils.findRequiredViewAsType(source, R.id.no_results, "field 'viewNoResults'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    NoResultFoundAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewNoResults = null;
  }
}
