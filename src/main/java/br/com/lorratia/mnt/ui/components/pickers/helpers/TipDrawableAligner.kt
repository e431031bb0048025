/*
 * Wraps the tip icon as a Drawable that a TextView shows at its end. toView must run first,
 * because it sets the bounds that draw reads.
 */
package br.com.lorratia.mnt.ui.components.pickers.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.core.content.ContextCompat

import br.com.lorratia.mnt.R

class TipDrawableAligner(context: Context): Drawable() {

    private val tip = ContextCompat.getDrawable(context, R.drawable.ic_tip_16dp)!!

    fun toView(view: TextView) {
        tip.setBounds(0, 0, tip.intrinsicWidth, tip.intrinsicHeight)
        setBounds(0, 0, tip.intrinsicWidth, tip.intrinsicHeight)
        view.setCompoundDrawables(null, null, this, null)
    }

    override fun draw(canvas: Canvas) {
        // With bounds from toView, both offsets come to a fifth of the icon's size. A 20-pixel
        // icon is moved 4 pixels right and down, so a fifth of it is drawn past the bounds.
        val top = bounds.bottom - tip.intrinsicHeight * 0.8f
        val left = bounds.right - tip.intrinsicWidth * 0.8f
        canvas.save()
        canvas.translate(left, top)
        tip.draw(canvas)
        canvas.restore()
    }

    override fun getIntrinsicWidth(): Int = tip.intrinsicWidth

    override fun getIntrinsicHeight(): Int = tip.intrinsicHeight

    override fun getOpacity(): Int = tip.opacity

    override fun setAlpha(alpha: Int) {
        tip.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        tip.colorFilter = colorFilter
    }

}
