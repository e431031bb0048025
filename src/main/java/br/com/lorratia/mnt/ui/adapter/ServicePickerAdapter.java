/*
 * Lists services in a RecyclerView and reports a tapped row to the picker domain taken from the
 * contract. Each bound row shows the item's code, its name and a localized preventive or
 * corrective label. Its container gets a listener that passes that row's item to the domain.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.contract.IServicePickerDomain;
import br.com.lorratia.mnt.business.enumerator.ServiceType;
import br.com.lorratia.mnt.business.model.ServiceListItem;
import br.com.lorratia.mnt.ui.contract.composer.ServicePickerContract;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

public class ServicePickerAdapter extends RecyclerView.Adapter<ServicePickerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; changes to the list appear only after the adapter is
     * notified.
     */
    private List<ServiceListItem> items;
    private IServicePickerDomain domain;

    public ServicePickerAdapter(List<ServiceListItem> items, ServicePickerContract contract) {
        this.items = items;
        // The domain is read once here, so if the contract later returns a different domain, this
        // adapter does not follow it.
        domain = contract.getDomain();
    }

    /**
     * Builds a new listener that captures the item, so a recycled holder always reports the item
     * it was last bound to.
     */
    public View.OnClickListener onSelectService(ServiceListItem item) {
        return (view) -> domain.selectServiceFromAdapter(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ViewHolder(
                inflater.inflate(R.layout.view_service_list_item, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceListItem serviceListItem = items.get(position);
        Context context = holder.itemView.getContext();

        holder.code.setText(serviceListItem.getCode());
        holder.name.setText(serviceListItem.getName());

        // Any type other than Preventive, including null, shows the corrective label.
        String typeText = (serviceListItem.getType() == ServiceType.Preventive)
                ? context.getString(R.string.preventive)
                : context.getString(R.string.corrective);

        holder.type.setText(typeText);
        // Replaces any listener left from an earlier bind of this recycled holder.
        holder.layout.setOnClickListener(onSelectService(serviceListItem));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hides the base class's itemView field, holding the same view, which is assigned in the
         * constructor.
         */
        View itemView;

        @BindView(R.id.view_service_list_item)
        LinearLayout layout;

        @BindView(R.id.service_text_code)
        TextView code;

        @BindView(R.id.service_text_name)
        TextView name;

        @BindView(R.id.service_text_type)
        TextView type;

        public ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            ButterKnife.bind(this, itemView);
        }
    }
}
