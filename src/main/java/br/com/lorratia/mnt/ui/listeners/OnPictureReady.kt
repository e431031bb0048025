/*
 * Adapts a Glide request listener to a single lambda that runs when a resource has loaded.
 */
package br.com.lorratia.mnt.ui.listeners

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class OnPictureReady<T>(private val onReady: (T) -> Boolean) : RequestListener<T> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {
        // Returning false leaves failure handling to Glide's normal path.
        return false
    }

    override fun onResourceReady(resource: T, model: Any?, target: Target<T>, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // The lambda's result is passed back to Glide; true tells Glide the resource was handled
        // here, so Glide does not set it on the target.
        return onReady(resource)
    }
}
