/*
 * Shows DocHolder items in a RecyclerView and keeps its own mutable list, redrawing every row with
 * notifyDataSetChanged after each change. Each row shows the file name and a status icon. A tap
 * sends the local path to the presenter, and a long press opens the view's delete dialog.
 */
package br.com.lorratia.mnt.docs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R

class DocsAdapter(
    private val presenter: BaseDocsPresenter,
    listDocsInit: List<DocHolder> = ArrayList()
) :
    RecyclerView.Adapter<DocsAdapter.DocsVHolder>() {


    /**
     * The adapter keeps its own list, so later changes to listDocsInit do not affect it. Changes
     * must go through the methods below to keep the RecyclerView in sync.
     */
    private val listDocHolders = mutableListOf<DocHolder>()


    init {
        listDocHolders.addAll(listDocsInit)
    }

    fun addAll(docHolders: List<DocHolder>) {
        listDocHolders.addAll(docHolders)
        notifyDataSetChanged()
    }

    /**
     * This notifies the RecyclerView so the list redraws right away.
     */
    fun clear() {
        listDocHolders.clear()
        notifyDataSetChanged()
    }


    fun add(docHolder: DocHolder) {
        listDocHolders.add(docHolder)
        notifyDataSetChanged()
    }

    fun size(): Int = listDocHolders.size
    /**
     * DocHolder is a data class, so this removes the first item equal in every field, not
     * necessarily the same instance.
     */
    fun remove(item: DocHolder) {
        listDocHolders.remove(item)
        notifyDataSetChanged()
    }

    inner class DocsVHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(docHolderItem: DocHolder) {
            itemView.findViewById<TextView>(R.id.doc_text_description).text =
                docHolderItem.fileName
            itemView.findViewById<ImageView>(R.id.doc_img_pdf)
                .setImageResource(R.drawable.ic_baseline_text_snippet_24)
            // An offline document gets the pending icon, and any other document gets the
            // cloud-done icon.
            if (!docHolderItem.isOffline) {
                itemView.findViewById<ImageView>(R.id.doc_img_status)
                    .setImageResource(R.drawable.ic_baseline_cloud_done_24)
            } else {
                itemView.findViewById<ImageView>(R.id.doc_img_status)
                    .setImageResource(R.drawable.ic_baseline_pending_24)

            }
            itemView.findViewById<ConstraintLayout>(R.id.doc_container_item).setOnClickListener {
                presenter.openFile(docHolderItem.pathLocal)
            }
            // The dialog's Boolean result is returned from the listener and tells Android whether
            // the long press was consumed.
            itemView.findViewById<ConstraintLayout>(R.id.doc_container_item)
                .setOnLongClickListener { presenter.view.openDeletDialog(docHolderItem) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocsVHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.view_docs_list_item, parent, false)
        return DocsVHolder(view)
    }

    override fun onBindViewHolder(holder: DocsVHolder, position: Int) {
        holder.bind(listDocHolders[position])
    }

    override fun getItemCount(): Int {
        return listDocHolders.size
    }

}
