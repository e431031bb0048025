/*
 * Binds a ServicePickerAdapter.ViewHolder's code, name and type labels and its clickable row
 * container to views in the inflated item layout. Every lookup throws if the id is missing or the
 * view has the wrong type. unbind nulls all four fields and throws when called a second time.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ServicePickerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ServicePickerAdapter.ViewHolder target;

  public ServicePickerAdapter$ViewHolder_ViewBinding(ServicePickerAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.code = Utils.findRequiredViewAsType(source, R.id.service_text_code, "field 'code'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.service_text_name, "field 'name'", TextView.class);
    target.type = Utils.findRequiredViewAsType(source, R.id.service_text_type, "field 'type'", TextView.class);
    target.layout = Utils.findRequiredViewAsType(source, R.id.view_service_list_item, "field 'layout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ServicePickerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.code = null;
    target.name = null;
    target.type = null;
    target.layout = null;
  }
}
