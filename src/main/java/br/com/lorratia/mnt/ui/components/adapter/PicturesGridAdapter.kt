/*
 * Shows service pictures in a grid, keyed by file path, and loads each cell from local storage
 * with Glide. A tap opens the picture through the BasePictureService. Unless the adapter is in
 * read mode, a long press asks for confirmation and then deletes the picture, or undoes its
 * deletion if it is already marked deleted. Only pictures whose isOwner flag is set may be
 * changed, and for other pictures an alert is shown instead. The add, remove, addAll and clear
 * methods change the map and then notify the grid to redraw.
 */
package br.com.lorratia.mnt.ui.components.adapter

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.services.glide.GlideApp
import br.com.lorratia.mnt.sync.synchronizer.photos.BasePictureService
import br.com.lorratia.mnt.ui.holders.ServicePictureViewHolder

class PicturesGridAdapter(private val activity: Activity, private val service: BasePictureService, pictures: List<ServicePictureHolder>, private val inReadMode: Boolean = false) : BaseAdapter() {

    companion object {
        private val PATH_TAG = 1
    }

    /**
     * mutableMapOf keeps insertion order, and that order is the grid order. Adding a picture whose
     * fsPath is already present replaces it in its existing slot, and an item with a null fsPath
     * makes add or addAll throw.
     */
    private val pictures = mutableMapOf<String, ServicePictureHolder>()
    private val gridItemHeight: Int

    init {
        addAll(pictures)

        val displayMetrics = activity.resources.displayMetrics

        val windowWidth = displayMetrics.widthPixels
        val windowHeight = displayMetrics.heightPixels
        // The cell height comes from the larger screen side divided by 4, whichever way the device
        // is held. For a 1080x1920 screen, the height is 1920 / 4 = 480 px.
        val baseSize = Math.max(windowWidth, windowHeight)
        val colsInWidth = 4
        gridItemHeight = baseSize / colsInWidth
    }

    override fun getCount() = pictures.size

    /**
     * Finds a position by walking the keys. For position 2 the loop runs three times, so keyToGet
     * ends on the third key. A position at or beyond the map size makes the iterator throw.
     */
    override fun getItem(position: Int): ServicePictureHolder? {
        var keyToGet = ""
        val keyIterator = pictures.keys.iterator()
        var i = position
        while (i >= 0) {
            keyToGet = keyIterator.next()
            i--
        }
        return pictures[keyToGet]
    }

    /**
     * The id is the hash of the file path, so ids stay the same when other pictures are added or
     * removed.
     */
    override fun getItemId(position: Int) = getItem(position)!!.fsPath!!.hashCode().toLong()

    fun add(picture: ServicePictureHolder) {
        pictures[picture.fsPath!!] = picture
        notifyDataSetChanged()
    }

    fun remove(path: String) {
        pictures.remove(path)
        notifyDataSetChanged()
    }

    fun addAll(pictures: Collection<ServicePictureHolder>) {
        pictures.forEach { this.pictures[it.fsPath!!] = it }
        notifyDataSetChanged()
    }

    fun clear() {
        pictures.clear()
        notifyDataSetChanged()
    }

    @Synchronized
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val picture = getItem(position)!!
        val path = picture.fsPath
        var rowView = convertView
        var holder: ServicePictureViewHolder

        // A new cell is inflated only when there is no view to reuse. Its holder is kept in the
        // view tag and read back from there when the cell is recycled.
        if (rowView == null) {
            val inflater = LayoutInflater.from(activity)
            rowView = inflater.inflate(br.com.lorratia.mnt.R.layout.view_pictures_grid_item, parent, false)
            val layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gridItemHeight)
            rowView!!.layoutParams = layoutParams

            holder = ServicePictureViewHolder(rowView)
            rowView.tag = holder
            holder.pictureView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            holder = rowView.tag as ServicePictureViewHolder
        }

        GlideApp.with(holder.pictureView!!)
                .load("file://$path")
                .override(200, 200)
                .centerCrop()
                .into(holder.pictureView)

        holder.setType(picture.type)
        // Listeners are set again on each bind because a recycled cell still holds the listeners
        // of the picture it showed before.
        attachListeners(rowView!!, picture)
        holder.setStatus(picture.isOffline, picture.isDeleted)

        return rowView
    }

    private fun attachListeners(view: View, picture: ServicePictureHolder) {
        view.setOnClickListener { service.openPicture(picture) }
        if (!inReadMode) {
            if (picture.isDeleted) view.setOnLongClickListener { openUndoDeletionDialog(picture) }
            else view.setOnLongClickListener { openDeletionDialog(picture) }
        }
    }

    /**
     * Returns false after showing an alert that the image belongs to a service request, and true
     * when the picture is owned.
     */
    private fun verifyPermission(picture: ServicePictureHolder): Boolean {
        if (!picture.isOwner) {
            AlertDialog.Builder(activity)
                    .setMessage("Não é possível realizar essa operação pois essa imagem pertence a uma solicitação de serviço !")
                    .setPositiveButton("Ok", null).show()
            return false
        }
        return true
    }

    /**
     * Returns true even when permission is refused, which marks the long click as handled, so
     * releasing the press does not also open the picture.
     */
    private fun openUndoDeletionDialog(picture: ServicePictureHolder): Boolean {
        if (!verifyPermission(picture)) {
            return true
        }

        AlertDialog.Builder(activity)
                .setIcon(br.com.lorratia.mnt.R.drawable.delete)
                .setTitle(br.com.lorratia.mnt.R.string.undelete)
                .setMessage(br.com.lorratia.mnt.R.string.are_you_sure)
                .setPositiveButton(br.com.lorratia.mnt.R.string.yes) { dialog, which -> undoDeletePicture(picture) }
                .setNegativeButton(br.com.lorratia.mnt.R.string.no, null)
                .show()
        return true
    }

    private fun undoDeletePicture(picture: ServicePictureHolder) {
        // Only calls the service. The adapter's map is not changed here.
        service.undoDeletePicture(picture)
    }

    private fun openDeletionDialog(picture: ServicePictureHolder): Boolean {
        if (!verifyPermission(picture)) {
            return true
        }

        AlertDialog.Builder(activity)
                .setIcon(br.com.lorratia.mnt.R.drawable.delete)
                .setTitle(br.com.lorratia.mnt.R.string.delete_picture)
                .setMessage(br.com.lorratia.mnt.R.string.are_you_sure)
                .setPositiveButton(br.com.lorratia.mnt.R.string.yes) { dialog, which -> deletePicture(picture) }
                .setNegativeButton(br.com.lorratia.mnt.R.string.no, null)
                .show()
        return true
    }

    private fun deletePicture(picture: ServicePictureHolder) {
        service.deletePicture(picture)
    }
}
