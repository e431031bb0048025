/*
 * Shows and uploads equipment pictures. loadImageFromBase64 takes a picture from an in-memory map
 * of Base64 strings keyed by equipment code when one is there. Otherwise it fetches the picture
 * from the web service on a new thread, stores it in that map and posts the decoded bitmap to the
 * main thread. upload displays a picked picture through Glide and, outside demo mode, schedules an
 * EquipmentPhotoPendingTask for the code. updateCacheImage64 writes into the same map.
 */
package br.com.lorratia.mnt.sync.synchronizer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.util.requestImageMingle
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.glide.GlideApp
import br.com.lorratia.mnt.services.glide.GlideRequest
import br.com.lorratia.mnt.sync.wendy.tasks.equipment.EquipmentPhotoPendingTask
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import java.util.WeakHashMap
import org.json.JSONObject

object EquipmentPictureService {

    /**
     * Weak keys let an entry be dropped once its code string is no longer referenced elsewhere, so
     * a later lookup can miss and fetch again.
     */
    private val uploadCacheDate = WeakHashMap<String, String>()

    fun loadImageFromBase64(equipmentCode: String, context: Context, imageView: ImageView, progress: ProgressBar) {
        val handler = Handler(Looper.getMainLooper())

        // A cached entry is decoded and shown on the calling thread, without changing the progress
        // bar or visibilities, and no request is made.
        if (uploadCacheDate.containsKey(equipmentCode)) {
            uploadCacheDate[equipmentCode]?.let {
                try {
                    val imageBytes = Base64.decode(it, 0)
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    imageView.setImageBitmap(bitmap)
                } catch (e: Exception) {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        // Posted to the main looper so the spinner appears even when this is called off the main
        // thread; INVISIBLE keeps the image's space in the layout.
        handler.post {
            progress.visibility = View.VISIBLE
            imageView.visibility = View.INVISIBLE
        }

        Thread {
            requestImageMingle(
                AppPreferences.shared().webserviceAddress + "/equipment/picture/${equipmentCode}",
                {
                    // The body is parsed and decoded inside the success callback; only the view
                    // changes are posted to the main thread.
                    it.body()?.let { body ->

                        val imageBase64 = JSONObject(body.string()).optString("image", "")

                        // Cached before decoding, so the next call for this code skips the network
                        // even if this decode fails.
                        updateCacheImage64(equipmentCode, imageBase64)

                        val imageBytes = Base64.decode(imageBase64, 0)
                        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        handler.post {
                            imageView.visibility = View.VISIBLE
                            progress.visibility = View.INVISIBLE
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                },
                {
                    // On failure both the spinner and the image are hidden and an error toast is
                    // shown.
                    handler.post {
                        Toast.makeText(context, R.string.error_loading_image, Toast.LENGTH_SHORT).show()
                        progress.visibility = View.INVISIBLE
                        imageView.visibility = View.INVISIBLE
                    }
                }
            )
        }.start()
    }

    fun upload(equipmentCode: String, imageView: ImageView, pictureUri: Uri) {
        val context = imageView.context
        val demo = AppPreferences.shared().isDemo

        // Notifies observers of the URI that its content changed before Glide loads it.
        context.contentResolver.notifyChange(pictureUri, null)

        // Demo mode only shows the success toast; the upload task below is skipped.
        if (demo) {
            showToast(context, context.getString(R.string.successfully_changed_picture))
        }

        // Memory and disk caching are both skipped so the newly chosen file is decoded fresh,
        // scaled to 500 by 500 and center-cropped.
        makeBaseGlide(context, equipmentCode, pictureUri)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .override(500, 500)
            .placeholder(FilesUtil.shared().buildLoaderPlaceholder())
            .centerCrop()
            .into(imageView)

        if (demo.not()) {
            EquipmentPhotoPendingTask(equipmentCode).schedule()
        }
    }

    /**
     * The picture key becomes the Glide signature, so requests for different codes do not share a
     * cache entry.
     */
    private fun makeBaseGlide(context: Context, pictureKey: String, pictureUri: Uri): GlideRequest<Bitmap> =
        GlideApp
            .with(context)
            .asBitmap()
            .load(pictureUri)
            .signature(ObjectKey(pictureKey))

    fun updateCacheImage64(code: String, imageBytes: String) {
        uploadCacheDate[code] = imageBytes
    }

    private fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
