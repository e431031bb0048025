/*
 * Binds InformationsFragment's order-detail widgets to a layout. Eleven view fields are looked up,
 * and five of them also get debounced click listeners that call the date, real stop date,
 * equipment, service and picture handlers. Each view with a listener is kept in its own field so
 * unbind can both null the fragment's fields and remove those listeners. Every lookup here is
 * required, so a layout missing any of these ids fails when binding rather than later.
 */
package br.com.lorratia.mnt.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import br.com.lorratia.mnt.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

public final class InformationsFragment_ViewBinding implements Unbinder {
  private InformationsFragment target;

  /**
   * Kept only so unbind can remove the select-date listener; the four view fields below do the
   * same for the other clickable views.
   */
  private View view7f130041;

  private View view7f13003d;

  private View view7f13003e;

  private View view7f13003a;

  private View view7f130045;

  public InformationsFragment_ViewBinding(final InformationsFragment target, View source) {
    this.target = target;

    View view;
    // The same view becomes both the selectDate field and the click source; castView throws if it
    // is not a LinearLayout.
    view = Utils.findRequiredView(source, R.id.select_date, "field 'selectDate' and method 'onSelectDate'");
    target.selectDate = Utils.castView(view, R.id.select_date, "field 'selectDate'", LinearLayout.class);
    view7f130041 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectDate();
      }
    });
    // progressImage, both cards and estimatedStopDates are bound for display only and get no
    // listener.
    target.progressImage = Utils.findRequiredViewAsType(source, R.id.progress_order_detail_content, "field 'progressImage'", ProgressBar.class);
    target.cardEstimatedDate = Utils.findRequiredViewAsType(source, R.id.card_estimated_date, "field 'cardEstimatedDate'", CardView.class);
    target.cardRealDate = Utils.findRequiredViewAsType(source, R.id.card_real_date, "field 'cardRealDate'", CardView.class);
    target.estimatedStopDates = Utils.findRequiredViewAsType(source, R.id.estimated_stop_dates, "field 'estimatedStopDates'", LinearLayout.class);
    // A click anywhere in the real stop dates row calls onSelectRealInitialStopDate.
    view = Utils.findRequiredView(source, R.id.real_stop_dates, "field 'realStopDates' and method 'onSelectRealInitialStopDate'");
    target.realStopDates = Utils.castView(view, R.id.real_stop_dates, "field 'realStopDates'", LinearLayout.class);
    view7f13003d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectRealInitialStopDate();
      }
    });
    view = Utils.findRequiredView(source, R.id.select_equipment, "field 'selectEquipment' and method 'onSelectEquipment'");
    target.selectEquipment = Utils.castView(view, R.id.select_equipment, "field 'selectEquipment'", LinearLayout.class);
    view7f13003e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectEquipment();
      }
    });
    view = Utils.findRequiredView(source, R.id.select_service, "field 'selectService' and method 'onSelectService'");
    target.selectService = Utils.castView(view, R.id.select_service, "field 'selectService'", LinearLayout.class);
    view7f13003a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectService();
      }
    });
    view = Utils.findRequiredView(source, R.id.fab, "field 'fab' and method 'onClickTakePicture'");
    target.fab = Utils.castView(view, R.id.fab, "field 'fab'", FloatingActionButton.class);
    view7f130045 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTakePicture();
      }
    });
    target.equipmentPicture = Utils.findRequiredViewAsType(source, R.id.equipment_picture, "field 'equipmentPicture'", ImageView.class);
    // selectStopDates is bound as a MaterialIconView from image_add_stop_date and gets no listener
    // in this class.
    target.selectStopDates = Utils.findRequiredViewAsType(source, R.id.image_add_stop_date, "field 'selectStopDates'", MaterialIconView.class);
  }

  @Override
  public void unbind() {
    final InformationsFragment target = this.target;
    // Fails on a second call, since the view fields below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields stops it from holding views of a layout that is being torn
    // down.
    target.selectDate = null;
    target.progressImage = null;
    target.cardEstimatedDate = null;
    target.cardRealDate = null;
    target.estimatedStopDates = null;
    target.realStopDates = null;
    target.selectEquipment = null;
    target.selectService = null;
    target.fab = null;
    target.equipmentPicture = null;
    target.selectStopDates = null;

    // Each clickable view drops its listener so it no longer references the fragment through the
    // anonymous callback.
    view7f130041.setOnClickListener(null);
    view7f130041 = null;
    view7f13003d.setOnClickListener(null);
    view7f13003d = null;
    view7f13003e.setOnClickListener(null);
    view7f13003e = null;
    view7f13003a.setOnClickListener(null);
    view7f13003a = null;
    view7f130045.setOnClickListener(null);
    view7f130045 = null;
  }
}
