/*
 * Wires a CountersActivity to its layout. It finds the two counter reading fields, sends their
 * click and focus events to the activity, and fills four two-element view lists on the activity.
 * The one-argument constructor binds against the window's decor view, so it must run after the
 * activity's content view is set. unbind undoes all of this and may be called only once; a second
 * call throws.
 */
package br.com.lorratia.mnt.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CountersActivity_ViewBinding implements Unbinder {
  private CountersActivity target;

  /**
   * Kept so unbind can remove the listeners from the same view they were set on.
   */
  private View view7f0a053c;

  private View view7f0a0b30;

  public CountersActivity_ViewBinding(CountersActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CountersActivity_ViewBinding(final CountersActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the quoted text is used only in
    // that error message.
    view = Utils.findRequiredView(source, R.id.first_counter_reading, "method 'onClickReading' and method 'onSelectFirstReading'");
    view7f0a053c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to EditText and throws if the layout supplies some
        // other type.
        target.onClickReading(Utils.castParam(p0, "doClick", 0, "onClickReading", 0, EditText.class));
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectFirstReading(Utils.castParam(p0, "onFocusChange", 0, "onSelectFirstReading", 0, EditText.class), p1);
      }
    });
    // Both reading fields call the same activity methods, so those methods can tell the fields
    // apart only by the EditText passed in.
    view = Utils.findRequiredView(source, R.id.second_counter_reading, "method 'onClickReading' and method 'onSelectFirstReading'");
    view7f0a0b30 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReading(Utils.castParam(p0, "doClick", 0, "onClickReading", 0, EditText.class));
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSelectFirstReading(Utils.castParam(p0, "onFocusChange", 0, "onSelectFirstReading", 0, EditText.class), p1);
      }
    });
    // Each list holds the first counter's view at index 0 and the second's at index 1. Required
    // lookups never yield null, so the filtering keeps both and every list has size two.
    target.counterViews = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.first_counter, "field 'counterViews'"), Utils.findRequiredView(source, R.id.second_counter, "field 'counterViews'"));
    target.counterReadings = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.first_counter_reading, "field 'counterReadings'", EditText.class), Utils.findRequiredViewAsType(source, R.id.second_counter_reading, "field 'counterReadings'", EditText.class));
    target.counterValues = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.first_counter_value, "field 'counterValues'", EditText.class), Utils.findRequiredViewAsType(source, R.id.second_counter_value, "field 'counterValues'", EditText.class));
    target.counterLabels = Utils.listFilteringNull(Utils.findRequiredViewAsType(source, R.id.first_counter_label, "field 'counterLabels'", TextView.class), Utils.findRequiredViewAsType(source, R.id.second_counter_label, "field 'counterLabels'", TextView.class));
  }

  @Override
  public void unbind() {
    CountersActivity target = this.target;
    // Stops a second unbind from running on fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.counterViews = null;
    target.counterReadings = null;
    target.counterValues = null;
    target.counterLabels = null;

    // The anonymous listeners capture the activity as target, so removing them drops those
    // references to it.
    view7f0a053c.setOnClickListener(null);
    view7f0a053c.setOnFocusChangeListener(null);
    view7f0a053c = null;
    view7f0a0b30.setOnClickListener(null);
    view7f0a0b30.setOnFocusChangeListener(null);
    view7f0a0b30 = null;
  }
}
