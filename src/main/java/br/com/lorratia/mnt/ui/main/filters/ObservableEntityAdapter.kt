/*
 * RecyclerView adapter over RealmResults with automatic updates on, showing each entity's code and
 * name in a checkable row. Checked codes are kept in a set that is separate from the data, so
 * checks persist when search results are swapped. A click goes from the holder's listener to
 * onClick, which toggles the row, updates the set, then passes the entity and its new state to the
 * constructor callback. Subclasses supply the code and name.
 */
package br.com.lorratia.mnt.ui.main.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableEntity
import io.realm.RealmObject
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

abstract class ObservableEntityAdapter<T : RealmObject>(
    private val onClick: (T, Boolean) -> Unit
) : RealmRecyclerViewAdapter<T, ObservableEntityAdapter.ViewHolder>(null, true) {
    var items: RealmResults<T>? = null
        set(value) {
            field = value
            updateData(value)
        }

    /**
     * Matched by code, not position, so a check persists across data swaps.
     */
    private var checkedItems: HashSet<String> = hashSetOf()

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // The id is the code's String.hashCode widened to Long, so ids are equal exactly when the
        // hashes are equal.
        val item = getItem(position)!!
        return getItemCode(item).hashCode().toLong()
    }

    fun setCheckedItems(items: HashSet<String>) {
        // Keeps the caller's set itself and requests no redraw.
        this.checkedItems = items
    }

    fun clearChecked() {
        checkedItems.clear()
        notifyDataSetChanged()
    }

    /**
     * ::onClick resolves to the member taking a ViewHolder, chosen by the expected (ViewHolder) ->
     * Unit type, not to the constructor callback.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.view_filter_checkable_item, parent, false), ::onClick
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)!!
        holder.bindText(getItemCode(item), getItemName(item))
        // Recycled rows take their state from the set, not from the previous binding.
        holder.setChecked(checkedItems.contains(getItemCode(item)))
    }

    internal fun onClick(holder: ViewHolder) {
        val position = holder.adapterPosition
        // Ignores clicks on rows that are being removed or whose item is gone.
        if (position == RecyclerView.NO_POSITION) return
        val item = getItem(position) ?: return

        val itemCode = getItemCode(item)

        // Toggling first and then reading the view keeps the set and the callback in line with
        // what the row shows.
        holder.toggleCheck()

        if (holder.isChecked()) {
            checkedItems.add(itemCode)
        } else {
            checkedItems.remove(itemCode)
        }

        onClick(item, holder.isChecked())
    }

    class ViewHolder(private val view: View, private val onClick: (ViewHolder) -> Unit) :
        RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener { onClick(this) }
        }

        fun bindText(title: String, subTitle: String) {
            view.findViewById<FilterCheckableEntity>(R.id.filterCheckableItem).setTitle(title)
            view.findViewById<FilterCheckableEntity>(R.id.filterCheckableItem).setSubTitle(subTitle)
        }

        fun isChecked() = view.findViewById<FilterCheckableEntity>(R.id.filterCheckableItem).isChecked

        fun toggleCheck() = view.findViewById<FilterCheckableEntity>(R.id.filterCheckableItem).toggleCheck()

        fun setChecked(isChecked: Boolean) {
            view.findViewById<FilterCheckableEntity>(R.id.filterCheckableItem).isChecked = isChecked
        }
    }

    abstract fun getItemCode(entity: T): String

    abstract fun getItemName(entity: T): String
}
