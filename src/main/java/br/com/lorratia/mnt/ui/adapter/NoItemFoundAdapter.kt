/*
 * Fills a RecyclerView with exactly one row that shows an image and a message, given as drawable
 * and string resource ids. The ViewHolder stretches that row to fill the parent when it is
 * created. Binding then resolves both resources from the row's context and places them in the row.
 */
package br.com.lorratia.mnt.ui.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R

class NoItemFoundAdapter(private var text: Int,
                         private var image: Int) : RecyclerView.Adapter<NoItemFoundAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_no_inputs_or_checklist, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val context = holder.itemView.context

        // `getDrawable` may return null. In that case the image view is left as the layout defines
        // it, and only the text is set.
        ContextCompat.getDrawable(context, image)?.apply {
            holder.setImage(this)
        }

        holder.setText(context.getString(text))
    }

    /**
     * The count is always 1, so `position` in `onBindViewHolder` is never used.
     */
    override fun getItemCount() = 1

    inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // This overrides whatever size the layout declares, so the single row takes the whole
            // width and height of the list.
            view.findViewById<LinearLayout>(R.id.view_no_results)
                    .layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
        }

        fun setImage(drawable: Drawable) {
            view.findViewById<ImageView>(R.id.image).setImageDrawable(drawable)
        }

        fun setText(message: String) {
            view.findViewById<TextView>(R.id.text).text = message
        }

    }

}
