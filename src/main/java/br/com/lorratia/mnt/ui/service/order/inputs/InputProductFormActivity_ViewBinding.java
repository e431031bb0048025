/*
 * Binds the product input form straight onto the task picker bindings, without the date range
 * ones. The amount field reports focus only. The warehouse, product and date pickers each report
 * debounced clicks, and focus changes with hasFocus. The done checkbox reports each toggle. unbind
 * removes each listener the constructor set, then the base clears the task picker.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the product form fields to the task picker of the parent.
 */
public final class InputProductFormActivity_ViewBinding extends BaseInputFormActivity_ViewBinding {
  private InputProductFormActivity target;

  private View viewFormAmountText;

  private View viewFormWarehousePicker;

  private View viewFormProductPicker;

  private View viewFormDatePicker;

  private View viewFormIsdoneCheckbox;

  @UiThread
  public InputProductFormActivity_ViewBinding(InputProductFormActivity target) {
    // The one-argument form looks up every id from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public InputProductFormActivity_ViewBinding(final InputProductFormActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException if the layout lacks this id, as it does for
    // each id below and for the base's task picker.
    view = Utils.findRequiredView(source, R.id.form_amount_text, "method 'onAmountInputFocus'");
    viewFormAmountText = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // Only hasFocus is passed, so this runs both on gaining and on losing focus.
        target.onAmountInputFocus(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_warehouse_picker, "method 'onClickWarehouse' and method 'onSelectWarehouse'");
    viewFormWarehousePicker = view;
    // The debounced click drops a second tap that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWarehouse();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectWarehouse(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_product_picker, "method 'onClickProduct' and method 'onSelectProduct'");
    viewFormProductPicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickProduct();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectProduct(p1);
      }
    });
    // There is a single date picker here, where the date range forms have a start and end pair.
    view = Utils.findRequiredView(source, R.id.form_date_picker, "method 'onClickDate' and method 'onSelectDate'");
    viewFormDatePicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDate();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectDate(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_isdone_checkbox, "method 'onIsDoneChanged'");
    viewFormIsdoneCheckbox = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // The new checked state is dropped: onIsDoneChanged takes no arguments and runs both on
        // checking and on unchecking.
        target.onIsDoneChanged();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputProductFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The amount field had only a focus listener, so that is all there is to remove.
    viewFormAmountText.setOnFocusChangeListener(null);
    viewFormAmountText = null;
    viewFormWarehousePicker.setOnClickListener(null);
    viewFormWarehousePicker.setOnFocusChangeListener(null);
    viewFormWarehousePicker = null;
    viewFormProductPicker.setOnClickListener(null);
    viewFormProductPicker.setOnFocusChangeListener(null);
    viewFormProductPicker = null;
    viewFormDatePicker.setOnClickListener(null);
    viewFormDatePicker.setOnFocusChangeListener(null);
    viewFormDatePicker = null;
    ((CompoundButton) viewFormIsdoneCheckbox).setOnCheckedChangeListener(null);
    viewFormIsdoneCheckbox = null;

    super.unbind();
  }
}
