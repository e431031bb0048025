/*
 * Turns a Glide RequestListener into a single callback that receives true when the resource is
 * ready and false when the load fails.
 */
package br.com.lorratia.mnt.ui.components

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class LoadFinishCallback<T>(private val onFinish: (success: Boolean) -> Unit) : RequestListener<T> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean): Boolean {
        this.onFinish(false)
        // Returning false in both handlers leaves Glide's normal handling in place, so the target
        // still gets the image or the error drawable.
        return false
    }

    override fun onResourceReady(
            resource: T,
            model: Any?,
            target: Target<T>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
    ): Boolean {
        this.onFinish(true)
        return false
    }
}
