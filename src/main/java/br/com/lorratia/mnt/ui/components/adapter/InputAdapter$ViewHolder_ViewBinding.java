/*
 * Connects an InputAdapter.ViewHolder to its row views. The constructor looks up five views by id
 * and stores them in the holder's fields. unbind clears those fields so the holder no longer
 * references the views, and it may run only once per binding.
 */
package br.com.lorratia.mnt.ui.components.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class InputAdapter$ViewHolder_ViewBinding implements Unbinder {
  private InputAdapter.ViewHolder target;

  /**
   * Each field is required. A missing id or a view of the wrong type throws here, when the holder
   * is created.
   */
  public InputAdapter$ViewHolder_ViewBinding(InputAdapter.ViewHolder target, View source) {
    this.target = target;

    target.inputImage = Utils.findRequiredViewAsType(source, R.id.input_image, "field 'inputImage'", MaterialIconView.class);
    target.inputText = Utils.findRequiredViewAsType(source, R.id.input_text, "field 'inputText'", TextView.class);
    target.inputDate = Utils.findRequiredViewAsType(source, R.id.input_date, "field 'inputDate'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.input, "field 'layout'", RelativeLayout.class);
    target.doneIcon = Utils.findRequiredViewAsType(source, R.id.done_icon, "field 'doneIcon'", MaterialIconView.class);
  }

  @Override
  public void unbind() {
    InputAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the holder's fields are cleared, so the binding stops
    // referencing the holder even though the holder is still reachable through the local variable.
    this.target = null;

    target.inputImage = null;
    target.inputText = null;
    target.inputDate = null;
    target.layout = null;
    target.doneIcon = null;
  }
}
