/*
 * Turns a DrawerLayout listener into a single callback that forwards only drawer closing, with the
 * drawer's view; slide, open and state events do nothing.
 */
package br.com.lorratia.mnt.ui.listeners

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class DrawerCloseListener(private val onClosed: (View) -> Unit) : DrawerLayout.DrawerListener {
    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerClosed(drawerView: View) {
        onClosed(drawerView)
    }

    override fun onDrawerOpened(drawerView: View) {
    }
}
