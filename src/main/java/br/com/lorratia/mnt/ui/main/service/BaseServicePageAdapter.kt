package br.com.lorratia.mnt.ui.main.service

import androidx.recyclerview.widget.RecyclerView

abstract class BaseServicePageAdapter<VH : RecyclerView.ViewHolder, T> :
    RecyclerView.Adapter<VH>() {

    protected abstract fun getData(): List<T>

    protected abstract fun setData(data: List<T>)

    /**
     * The item count always follows the list returned by getData.
     */
    override fun getItemCount(): Int = getData().size

    abstract fun updateData(newList: List<T>)
}
