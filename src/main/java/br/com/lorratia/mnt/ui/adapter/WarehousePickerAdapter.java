/*
 * Lists warehouses in a RecyclerView using the shared picker item layout, and reports a tapped row
 * to the warehouse picker domain taken from the contract. Each holder is bound through ButterKnife
 * when created. Each bind sets the row's click listener and code text and hides the name label.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.contract.IWarehousePickerDomain;
import br.com.lorratia.mnt.sync.model.Warehouse;
import br.com.lorratia.mnt.ui.contract.composer.WarehousePickerContract;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

public class WarehousePickerAdapter extends RecyclerView.Adapter<WarehousePickerAdapter.ViewHolder> {

    /**
     * Held by reference; the size and contents are read again at each count and bind.
     */
    private List<Warehouse> items;
    private IWarehousePickerDomain domain;

    public WarehousePickerAdapter(List<Warehouse> items, WarehousePickerContract contract) {
        this.items = items;
        domain = contract.getDomain();
    }

    /**
     * Each call makes a new listener tied to one warehouse, so a recycled row reports the item it
     * was bound to last.
     */
    public View.OnClickListener onSelectWarehouse(Warehouse item) {
        return (view) -> domain.selectWarehouseFromAdapter(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_picker_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Warehouse warehouse = items.get(position);
        // Set on every bind, replacing the listener left from the holder's previous position.
        holder.layout.setOnClickListener(onSelectWarehouse(warehouse));
        holder.warehouseCode.setText(warehouse.getCode());
        // Hidden on every bind, so a reused holder never shows a name.
        holder.warehouseName.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows; a null list would throw a NullPointerException here.
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.picker_list_item)
        LinearLayout layout;

        @BindView(R.id.picker_item_code)
        TextView warehouseCode;

        @BindView(R.id.picker_item_name)
        TextView warehouseName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
