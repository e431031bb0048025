/*
 * Binds a WarehousePickerAdapter.ViewHolder's code label, name label and row container to the
 * inflated picker item. Each lookup throws if its id is missing or the view has the wrong type.
 * unbind nulls the three fields and throws when called twice.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * All three views are required; picker_item_name must exist in the layout even though the
 * adapter always hides it.
 */
public class WarehousePickerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private WarehousePickerAdapter.ViewHolder target;

  public WarehousePickerAdapter$ViewHolder_ViewBinding(WarehousePickerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // The description strings appear only in the error raised for a missing or wrongly typed view.
    target.warehouseCode = Utils.findRequiredViewAsType(source, R.id.picker_item_code, "field 'warehouseCode'", TextView.class);
    target.warehouseName = Utils.findRequiredViewAsType(source, R.id.picker_item_name, "field 'warehouseName'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.picker_list_item, "field 'layout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    WarehousePickerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.warehouseCode = null;
    target.warehouseName = null;
    target.layout = null;
  }
}
