/*
 * Shows one image in an ImageView with PhotoView zoom. The image comes from a file in the app's
 * private files area when the fileName extra is present, and otherwise from the fsPath of the
 * ServicePictureHolder extra. The title extra becomes the action bar title, and any error while
 * loading is logged, shown to the user and ends the screen.
 */
package br.com.lorratia.mnt.ui.activity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.business.util.BitmapUtils
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback

import com.github.chrisbanes.photoview.PhotoViewAttacher

import java.io.IOException

import timber.log.Timber

open class ImageViewerActivity : MntActivity() {

    companion object {

        const val PICTURE_KEY = "picture"
        const val FILE_NAME_KEY = "fileName"
        const val TITLE_KEY = "title"

    }

    /**
     * This must be set from the TITLE_KEY extra before onCreate reads it for the action bar.
     */
    lateinit var title: String
    @JvmField
    var fileName: String? = null
    @JvmField
    var picture: ServicePictureHolder? = null

    override val layoutId: Int? get() = R.layout.image_viewer

    override fun hideActionBar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extrasInit()

        supportActionBar?.apply {
            // The qualified reference is needed because inside apply, title resolves to the action
            // bar's own title.
            title = this@ImageViewerActivity.title
            setDisplayHomeAsUpEnabled(true)
        }

        try {
            // fileName takes precedence; otherwise picture and its fsPath must be non-null,
            // because the !! calls throw into the catch below.
            if (fileName != null) loadFromFile() else loadFromOrderPicture()

            // Building the attacher on the view is what enables zoom and pan, and the reference is
            // not used again.
            @Suppress("UNUSED_VARIABLE")
            val mAttacher = PhotoViewAttacher(findViewById<ImageView>(R.id.pictureView))
        } catch (e: Throwable) {
            Timber.d(e, "Error on create")
            showSimpleFeedback(R.string.error_loading_image)
            finish()
        }
    }

    private fun extrasInit() {
        intent.extras?.run {
            getString(TITLE_KEY)?.let {
                title = it
            }
            getString(FILE_NAME_KEY)?.let {
                fileName = it
            }
            getParcelable<ServicePictureHolder>(PICTURE_KEY)?.let {
                picture = it
            }
        }
    }

    @Throws(IOException::class)
    private fun loadFromOrderPicture() {
        val bitmap = BitmapUtils.loadFromFile(picture!!.fsPath!!)
        findViewById<ImageView>(R.id.pictureView).setImageBitmap(bitmap)
    }

    private fun loadFromFile() {
        // getFileStreamPath resolves the name inside the app's internal files directory;
        // createFromPath returns null for an unreadable file, which leaves the view empty instead
        // of throwing.
        val d = Drawable.createFromPath(getFileStreamPath(fileName).toString())
        findViewById<ImageView>(R.id.pictureView).setImageDrawable(d)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled, but only the home button closes the screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
