// Stand-in for io.realm.RealmRecyclerViewAdapter (Realm android-adapters 4.0.0, not served): a
// RecyclerView adapter over an OrderedRealmCollection. With autoUpdate it redraws, while attached to
// a RecyclerView, after each commit that changes the RealmResults it shows.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Only one constructor is kept; Realm's adapter also takes an updateOnModification flag.
 */
public abstract class RealmRecyclerViewAdapter<T, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean autoUpdate;
    private OrderedRealmCollection<T> adapterData;
    private RealmStore.Listener listener;
    private boolean attached;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    private void listen() {
        // Only RealmResults are watched, and any change redraws every row; Realm's adapter also
        // watches a RealmList and by default sends per-item range notifications.
        if (attached && autoUpdate && adapterData instanceof RealmResults) {
            listener = ((RealmResults<T>) adapterData).watch(this::notifyDataSetChanged);
        }
    }

    private void unlisten() {
        if (listener != null) ((RealmResults<T>) adapterData).unwatch(listener);
        listener = null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        unlisten();
        attached = false;
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        unlisten();
        adapterData = data;
        listen();
        notifyDataSetChanged();
    }
}
