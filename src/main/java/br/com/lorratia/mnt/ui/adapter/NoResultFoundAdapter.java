/*
 * Shows a single no-results row in a RecyclerView, with the row's height fixed when the adapter is
 * built. Each holder inflates the no-results layout and binds its container through ButterKnife.
 * Each bind then sets that container to full width and the stored height.
 */
package br.com.lorratia.mnt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorratia.mnt.R;

import butterknife.BindView;
import butterknife.ButterKnife;

public class NoResultFoundAdapter extends RecyclerView.Adapter<NoResultFoundAdapter.ViewHolder> {

    /**
     * Height in pixels for the row's container; for example, 600 makes the row 600 px tall and as
     * wide as its parent.
     */
    private int height;

    public NoResultFoundAdapter(int height) {
        this.height = height;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(
                R.layout.view_no_results,
                parent,
                false
        );
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // New LayoutParams are built on each bind, so the stored height replaces whatever height
        // the inflated layout declared.
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );
        holder.viewNoResults.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        // Always one row, whatever the data.
        return 1;
    }

    /**
     * An inner class rather than a static one, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.no_results)
        LinearLayout viewNoResults;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
