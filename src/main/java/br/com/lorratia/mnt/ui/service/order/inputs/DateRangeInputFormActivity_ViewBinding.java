/*
 * Binds a date range input form on top of the task picker bindings. The amount field reports focus
 * with its EditText and every text change. The start and end pickers each report debounced clicks,
 * and focus changes with hasFocus. unbind removes these listeners, including the same text watcher
 * instance, before the parent clears the task picker.
 */
package br.com.lorratia.mnt.ui.service.order.inputs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.com.lorratia.mnt.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Adds the amount field and the start and end date pickers to the task picker of the parent.
 */
public class DateRangeInputFormActivity_ViewBinding extends BaseInputFormActivity_ViewBinding {
  private DateRangeInputFormActivity target;

  private View viewFormAmountText;

  private TextWatcher textWatcherFormAmountText;

  private View viewFormStartdatePicker;

  private View viewFormEnddatePicker;

  @UiThread
  public DateRangeInputFormActivity_ViewBinding(final DateRangeInputFormActivity target, View source) {
    // The parent keeps its own target field, so after this class clears its own, the parent's
    // unbind still has one to check.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.form_amount_text, "method 'onChangeFocusAmount' and method 'onChangeAmount'");
    viewFormAmountText = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // castParam throws IllegalStateException naming both methods if the view at
        // form_amount_text is not an EditText.
        target.onChangeFocusAmount(Utils.castParam(p0, "onFocusChange", 0, "onChangeFocusAmount", 0, EditText.class), p1);
      }
    });
    // Only onTextChanged forwards, with the whole current text, so onChangeAmount runs on each
    // edit; the instance is kept because removal needs the same object.
    textWatcherFormAmountText = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onChangeAmount(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(textWatcherFormAmountText);
    view = Utils.findRequiredView(source, R.id.form_startdate_picker, "method 'onClickStartDate' and method 'onSelectStartDate'");
    viewFormStartdatePicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartDate();
      }
    });
    // Focus passes hasFocus, so onSelectStartDate runs both on gaining and on losing focus.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectStartDate(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.form_enddate_picker, "method 'onClickEndDate' and method 'onSelectEndDate'");
    viewFormEnddatePicker = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEndDate();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectEndDate(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DateRangeInputFormActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Removal mirrors binding: first the focus listener, then the stored watcher through the same
    // TextView cast.
    viewFormAmountText.setOnFocusChangeListener(null);
    ((TextView) viewFormAmountText).removeTextChangedListener(textWatcherFormAmountText);
    textWatcherFormAmountText = null;
    viewFormAmountText = null;
    viewFormStartdatePicker.setOnClickListener(null);
    viewFormStartdatePicker.setOnFocusChangeListener(null);
    viewFormStartdatePicker = null;
    viewFormEnddatePicker.setOnClickListener(null);
    viewFormEnddatePicker.setOnFocusChangeListener(null);
    viewFormEnddatePicker = null;

    super.unbind();
  }
}
