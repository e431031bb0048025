/*
 * Finds the picker's search box, list and progress bar in the inflated layout and assigns them to
 * the fragment's public fields; unbind clears them again.
 */
package br.com.lorratia.mnt.ui.fragment.base;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FilterPickerDialogFragment_ViewBinding implements Unbinder {
  private FilterPickerDialogFragment target;

  public FilterPickerDialogFragment_ViewBinding(FilterPickerDialogFragment target, View source) {
    this.target = target;

    // All three lookups are required, so a layout missing any of these ids throws when binding.
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'searchView'", EditText.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    FilterPickerDialogFragment target = this.target;
    // Calling unbind twice throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchView = null;
    target.list = null;
    target.progressBar = null;
  }
}
