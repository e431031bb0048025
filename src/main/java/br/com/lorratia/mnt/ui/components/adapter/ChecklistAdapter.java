/*
 * Shows checklist steps in a RecyclerView, one inflated row per ChecklistHolder. Each bind writes
 * the step code and name, the worker name and the done and answers icons into the row. Tapping a
 * row hands its holder to the ChecklistContract, but only when the session holds the
 * done-checklist permission. The list given to the constructor is kept and changed in place by
 * add.
 */
package br.com.lorratia.mnt.ui.components.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.business.model.holder.ChecklistHolder;
import br.com.lorratia.mnt.business.util.Util;
import br.com.lorratia.mnt.lib.monad.Maybe;
import br.com.lorratia.mnt.services.business.PortalTreePermission;
import br.com.lorratia.mnt.services.business.SessionService;
import br.com.lorratia.mnt.ui.contract.composer.ChecklistContract;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ViewHolder>{

    private List<ChecklistHolder> items;
    private ChecklistContract contract;

    public ChecklistAdapter(ChecklistContract contract, List<ChecklistHolder> items) {
        // A null list becomes an empty one, so getItemCount and add never meet null. A non-null
        // list is stored as is and shared with the caller.
        this.items = items == null ? new ArrayList<>() : items;
        this.contract = contract;
    }

    public void add(ChecklistHolder item, int position) {
        // -1 appends the item at the end
        if(position == -1) position = getItemCount();
        // Other positions must lie within 0..size or List.add throws. For example, with 3 items,
        // -1 becomes 3 and the item lands at the end.
        items.add(position, item);
        // Notifying just the inserted position lets the RecyclerView add that one row without
        // rebinding the rest.
        notifyItemInserted(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_step_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Any Throwable raised while binding is printed and swallowed, and the row keeps whatever
        // its views already showed.
        try {
            ChecklistHolder holderObj = this.items.get(position);
            holder.stepText.setText(Util.combine(holderObj.step.getCode(), holderObj.step.getName()));
            // A null worker shows as an empty string instead of throwing.
            holder.stepWorker.setText(Maybe.maybe(holderObj.worker).bind(item -> item.getName()).fromMaybe(""));

            // The worker line shows only for done steps. The done icon is hidden by alpha 0 rather
            // than visibility, so it keeps its space in the layout.
            if (holderObj.isDone) {
                holder.stepWorker.setVisibility(View.VISIBLE);
                holder.doneIcon.setAlpha(1.0f);
            } else {
                holder.stepWorker.setVisibility(View.GONE);
                holder.doneIcon.setAlpha(0f);
            }

            // The answers icon appears only when option is above zero. Zero or a negative value
            // hides it.
            holder.answersIcon.setVisibility(holderObj.option > 0 ? View.VISIBLE : View.GONE);

            managePermissions(holder, holderObj);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void managePermissions(@NonNull ViewHolder holder, ChecklistHolder holderObj) {
        // Without the permission the row is dimmed to half opacity and gets no click listener.
        if (!SessionService.INSTANCE.hasPermission(PortalTreePermission.DONE_CHECKLIST)) {
            holder.layout.setAlpha(0.5f);
        } else {
            holder.layout.setOnClickListener(view -> {
                // The lambda captures this bind's holderObj, so a click opens the item that was
                // bound to the row at that time.
                contract.openStepForEdition(holderObj);
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.step_text)
        TextView stepText;

        @BindView(R.id.step_worker)
        TextView stepWorker;

        @BindView(R.id.answers_icon)
        ImageView answersIcon;

        @BindView(R.id.done_icon)
        ImageView doneIcon;

        @BindView(R.id.step)
        ConstraintLayout layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Binding must run first to fill the fields coloured below. These colours are applied
            // once per created row, not on every bind.
            ButterKnife.bind(this, itemView);
            doneIcon.setColorFilter(Color.parseColor("#009C41"));
            stepWorker.setTextColor(Color.parseColor("#999999"));
            stepText.setTextColor(Color.BLACK);
        }
    }
}
