package br.com.lorratia.mnt.business.util

import android.view.View
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringUtil

/**
 * Scales the view with the spring: value 0 is full size and value 1 is half size, so pressing and
 * releasing makes the view shrink and bounce back.
 */
class BounceEffect : SimpleSpringListener() {

    private var view: View? = null

    fun setView(view: View) {
        this.view = view
    }

    override fun onSpringUpdate(spring: Spring) {
        val scale = SpringUtil.mapValueFromRangeToRange(spring.currentValue, 0.0, 1.0, 1.0, 0.5).toFloat()
        view?.apply {
            scaleX = scale
            scaleY = scale
        }
    }
}
