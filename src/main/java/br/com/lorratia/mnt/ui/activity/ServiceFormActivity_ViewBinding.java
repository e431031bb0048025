/*
 * Binds a ServiceFormActivity to its layout. The service and sequence pickers each get a field, a
 * click handler and a focus handler. The header return and save buttons get click handlers only,
 * and the sequence input layout and observation text are plain fields. The focus handlers pass
 * only the gained-or-lost flag, not the view. unbind clears the four fields, removes every
 * listener set here, and throws on a second call.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.EditText;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public final class ServiceFormActivity_ViewBinding implements Unbinder {
  private ServiceFormActivity target;

  private View view7f0a059a;

  private View view7f0a0599;

  private View view7f0a01fa;

  private View view7f0a01fb;

  public ServiceFormActivity_ViewBinding(ServiceFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ServiceFormActivity_ViewBinding(final ServiceFormActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing; castView then throws if the view is not an EditText.
    view = Utils.findRequiredView(source, R.id.form_service_picker, "field 'servicePicker', method 'onClickServicePicker', and method 'onSelectService'");
    target.servicePicker = Utils.castView(view, R.id.form_service_picker, "field 'servicePicker'", EditText.class);
    view7f0a059a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickServicePicker();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // p1 is true when the picker gains focus and false when it loses focus, so the activity
        // sees both changes.
        target.onSelectService(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_sequence_picker, "field 'sequencePicker', method 'onClickSequencePicker', and method 'onSelectMaintenance'");
    target.sequencePicker = Utils.castView(view, R.id.form_sequence_picker, "field 'sequencePicker'", EditText.class);
    view7f0a0599 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSequencePicker();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectMaintenance(p1);
      }
    });
    // These are plain fields with no listeners, so unbind only nulls them.
    target.sequenceHandler = Utils.findRequiredViewAsType(source, R.id.form_sequence_handler, "field 'sequenceHandler'", TextInputLayout.class);
    target.observationText = Utils.findRequiredViewAsType(source, R.id.form_observation_picker, "field 'observationText'", EditText.class);
    // The header buttons are not stored on the activity; the view is kept here only so unbind can
    // remove its listener.
    view = Utils.findRequiredView(source, R.id.form_header_return, "method 'onReturn'");
    view7f0a01fa = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReturn();
      }
    });
    view = Utils.findRequiredView(source, R.id.form_header_save, "method 'onSave'");
    view7f0a01fb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
  }

  @Override
  public void unbind() {
    ServiceFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.servicePicker = null;
    target.sequencePicker = null;
    target.sequenceHandler = null;
    target.observationText = null;

    // Each picker had two listeners, so both are cleared before the reference is dropped.
    view7f0a059a.setOnClickListener(null);
    view7f0a059a.setOnFocusChangeListener(null);
    view7f0a059a = null;
    view7f0a0599.setOnClickListener(null);
    view7f0a0599.setOnFocusChangeListener(null);
    view7f0a0599 = null;
    view7f0a01fa.setOnClickListener(null);
    view7f0a01fa = null;
    view7f0a01fb.setOnClickListener(null);
    view7f0a01fb = null;
  }
}
