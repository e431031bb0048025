package br.com.lorratia.mnt.ui.components.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R

/**
 * Wraps another adapter and shows a title row before the item at each section's first position.
 * Positions given to the wrapped adapter are its own, without the title rows.
 */
class SectionedRecyclerViewAdapter(
    private val context: Context?,
    baseAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val baseAdapter = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    private var sections: List<Section> = listOf()

    /**
     * firstPosition is the wrapped adapter's position of the section's first item.
     */
    class Section(val firstPosition: Int, val title: CharSequence) {
        internal var sectionedPosition = 0
    }

    private class SectionViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    /**
     * Sections are ordered by first position; each title row shifts the rows after it by one.
     */
    fun setSections(sections: Array<Section>) {
        this.sections = sections.sortedBy { it.firstPosition }
        this.sections.forEachIndexed { offset, section -> section.sectionedPosition = section.firstPosition + offset }
        notifyDataSetChanged()
    }

    private fun isSectionHeader(position: Int) = sections.any { it.sectionedPosition == position }

    private fun sectionedToBase(position: Int) = position - sections.count { it.sectionedPosition <= position }

    override fun getItemViewType(position: Int): Int =
        if (isSectionHeader(position)) SECTION_TYPE else baseAdapter.getItemViewType(sectionedToBase(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == SECTION_TYPE) {
            val title = LayoutInflater.from(context ?: parent.context)
                .inflate(R.layout.view_section_header, parent, false) as TextView
            return SectionViewHolder(title)
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            holder.title.text = sections.first { it.sectionedPosition == position }.title
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedToBase(position))
        }
    }

    override fun getItemCount() = baseAdapter.itemCount + sections.size

    companion object {
        private const val SECTION_TYPE = 0
    }
}
