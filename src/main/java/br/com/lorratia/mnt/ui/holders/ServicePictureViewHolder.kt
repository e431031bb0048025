/*
 * Binds one row of a picture list: it exposes the row's main image view and sets two small
 * indicator icons, one for the picture's type and one for its status. Each icon is tinted with a
 * framework color resolved against the row's context. setType and setStatus look up their
 * indicator views with findViewById on every call instead of keeping references.
 */
package br.com.lorratia.mnt.ui.holders

import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.PictureTypeDef
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible

class ServicePictureViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * The lookup runs on first access and the result is then reused for the life of the holder, so
     * the id must exist in the layout passed to the constructor.
     */
    val pictureView: ImageView by lazy { view.findViewById<ImageView>(R.id.servicePictureView) }

    /**
     * setColorFilter expects a resolved ARGB value, not a resource id, so each tint passes through
     * here.
     */
    private fun color(@ColorRes color: Int): Int {
        return ContextCompat.getColor(view.context, color)
    }

    fun setType(@PictureTypeDef pictureType: Int) {
        // Only 1 and 2 have their own icon and tint; any other value, including 0, takes the else
        // branch.
        when (pictureType) {
            1 -> {
                view.findViewById<ImageView>(R.id.servicePictureType).setImageResource(R.drawable.ic_report_white_24dp)
                view.findViewById<ImageView>(R.id.servicePictureType).setColorFilter(color(android.R.color.holo_red_light))
            }
            2 -> {
                view.findViewById<ImageView>(R.id.servicePictureType).setImageResource(R.drawable.ic_assignment_turned_in_white_24dp)
                view.findViewById<ImageView>(R.id.servicePictureType).setColorFilter(color(android.R.color.holo_green_light))
            }
            else -> {
                view.findViewById<ImageView>(R.id.servicePictureType).setImageResource(R.drawable.ic_signature)
                view.findViewById<ImageView>(R.id.servicePictureType).setColorFilter(color(android.R.color.holo_blue_bright))
            }
        }
    }

    fun setStatus(isOffline: Boolean, isDeleted: Boolean) {
        // isOffline is tested first, so when both flags are true the offline icon is the one
        // shown.
        when {
            isOffline -> {
                view.findViewById<ImageView>(R.id.servicePictureStatus).setImageResource(R.drawable.ic_cloud_upload_white_24dp)
                view.findViewById<ImageView>(R.id.servicePictureStatus).setColorFilter(color(android.R.color.holo_blue_bright))
            }
            isDeleted -> {
                view.findViewById<ImageView>(R.id.servicePictureStatus).setImageResource(R.drawable.ic_delete_white_24dp)
                view.findViewById<ImageView>(R.id.servicePictureStatus).setColorFilter(color(android.R.color.holo_orange_dark))
            }
            else -> {
                view.findViewById<ImageView>(R.id.servicePictureStatus).gone()
                // The early return keeps the visible() call below from showing the view again.
                // Because holders are recycled, every path must set visibility explicitly.
                return
            }
        }

        view.findViewById<ImageView>(R.id.servicePictureStatus).visible()
    }
}
