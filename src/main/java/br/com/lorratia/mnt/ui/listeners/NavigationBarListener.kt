/*
 * Reports ViewPager page selections to up to three optional callbacks, chosen by whether the
 * selected page is the first, the last or one in between.
 */
package br.com.lorratia.mnt.ui.listeners

import androidx.viewpager.widget.ViewPager

class NavigationBarListener(private val pageQuantity: Int,
                            private val atStart: (() -> Unit)? = null,
                            private val atMiddle: ((Int) -> Unit)? = null,
                            private val atEnd: (() -> Unit)? = null) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(position: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        val last = pageQuantity - 1

        // With pageQuantity 3, last is 2: page 0 calls atStart, page 2 calls atEnd and page 1
        // calls atMiddle(1). With pageQuantity 1, last is 0 and the first branch matches, so atEnd
        // is never called.
        when (position) {
            0 -> atStart?.invoke()
            last -> atEnd?.invoke()
            else -> atMiddle?.invoke(position)
        }
    }
}
