package br.com.lorratia.mnt.ui.main.service

import androidx.recyclerview.widget.RecyclerView

abstract class BaseServicePageAdapter<VH : RecyclerView.ViewHolder, T> :
    RecyclerView.Adapter<VH>() {

    protected abstract var data: List<T>

    /**
     * The item count always follows the list held in data.
     */
    override fun getItemCount(): Int = data.size

    abstract fun updateData(newList: List<T>)
}
