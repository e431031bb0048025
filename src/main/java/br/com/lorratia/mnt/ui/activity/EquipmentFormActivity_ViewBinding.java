/*
 * Extends the counters binding for EquipmentFormActivity. The parent wires the counter views and
 * listeners first, then this class adds the equipment picker field.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.internal.Utils;

public final class EquipmentFormActivity_ViewBinding extends CountersActivity_ViewBinding {
  /**
   * Separate from the parent's private target, so each class can check and clear its own.
   */
  private EquipmentFormActivity target;

  public EquipmentFormActivity_ViewBinding(EquipmentFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EquipmentFormActivity_ViewBinding(EquipmentFormActivity target, View source) {
    super(target, source);

    this.target = target;

    target.equipmentPicker = Utils.findRequiredViewAsType(source, R.id.form_equipment_picker, "field 'equipmentPicker'", EditText.class);
  }

  @Override
  public void unbind() {
    EquipmentFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the subclass field before super.unbind, which then runs its own already-cleared
    // check.
    target.equipmentPicker = null;

    super.unbind();
  }
}
