/*
 * Shared base for order information screens. load first fills in the equipment's missing cost
 * center and localization from the default Realm, then hands the order to five fill hooks that
 * subclasses implement. It also opens the create-order screen for a result, and has helpers that
 * swap a view for a newly inflated layout and find typed child views.
 */
package br.com.lorratia.mnt.ui.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.lorratia.mnt.business.enumerator.ViewMode;
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO;
import br.com.lorratia.mnt.business.util.seq.Action;
import br.com.lorratia.mnt.core.MntFragment;
import br.com.lorratia.mnt.sync.model.Equipment;
import br.com.lorratia.mnt.ui.activity.OrderActivity;
import br.com.lorratia.mnt.ui.service.order.create.CreateOrderActivity;

import io.realm.Realm;

public abstract class InformationsBase extends MntFragment {

    /**
     * Distinct request codes, so results from the activities this fragment starts can be told
     * apart.
     */
    protected static final int TAKE_PICTURE = 1;
    protected static final int CALLBACK_CREATE_ORDER = 2;

    public OrderActivity activity;

    protected void load(ServiceOrderInMemoryVO memory) {
        // Runs before the fill calls so fillEquipment sees any cost center and localization copied
        // from the database.
        loadDependencies(memory);

        fillEquipment(memory);
        fillService(memory);
        fillScheduling(memory);
        fillEstimattedStopDates(memory);
        fillRealStopDates(memory);
    }

    private void loadDependencies(ServiceOrderInMemoryVO memory) {

        if (memory.getEquipmentHolder() == null)
            return;

        // Looks up only when both values are missing; if either is set, or no equipment matches
        // the code, the holder is left unchanged.
        if (memory.getEquipmentHolder().getLocalization() == null && memory.getEquipmentHolder().getCostCenter() == null) {
            final Realm realm = Realm.getDefaultInstance();
            // copyFromRealm detaches the object so its values can still be read after the realm is
            // closed below.
            Equipment found = realm.where(Equipment.class).equalTo("code", memory.getEquipmentHolder().getCode()).findFirst();
            Equipment equipment = found == null ? null : realm.copyFromRealm(found);
            realm.close();

            if (equipment == null)
                return;

            memory.getEquipmentHolder().setCostCenter(equipment.getCostCenter());
            memory.getEquipmentHolder().setLocalization(equipment.getLocalization());
        }

    }

    protected void openCreateOrderForm() {
        // modeCreate is true only when the hosting activity is in Create mode; requireContext
        // throws if the fragment is not attached.
        startActivityForResult(
                forCreateOrderActivity(requireContext(), activity.getMode() == ViewMode.Create, this.activity.getMemory()),
                CALLBACK_CREATE_ORDER
        );
    }

    private Intent forCreateOrderActivity(final Context context, final boolean mode, final ServiceOrderInMemoryVO memory) {
        final Intent intent = new Intent(context, CreateOrderActivity.class);
        final Bundle args = new Bundle();
        args.putBoolean("modeCreate", mode);
        args.putParcelable("memory", memory);
        intent.putExtras(args);
        return intent;
    }

    protected void replaceView(View oldView, int newViewLayoutId, final Action<View> actionOnAfter) {
        final ViewGroup parent = (ViewGroup) oldView.getParent();
        // The new layout is inflated with the parent for layout params but not attached, then
        // appended as the parent's last child, so it takes the old view's position only if that
        // was last.
        parent.removeView(oldView);
        oldView = getLayoutInflater(getArguments()).inflate(newViewLayoutId, parent, false);
        parent.addView(oldView);
        actionOnAfter.call(oldView);
    }

    /**
     * Unchecked generic cast: the caller's T must match the view's real type, and an absent id
     * returns null.
     */
    protected <T extends View> T select(View view, int id) {
        return view.findViewById(id);
    }

    public abstract void fillEquipment(ServiceOrderInMemoryVO memory);
    public abstract void fillService(ServiceOrderInMemoryVO memory);
    public abstract void fillScheduling(ServiceOrderInMemoryVO memory);
    public abstract void fillEstimattedStopDates(ServiceOrderInMemoryVO memory);
    public abstract void fillRealStopDates(ServiceOrderInMemoryVO memory);
}
