/*
 * Checks that the inputs switch in settings removes and restores the Inputs tab of an order.
 * switchInputs opens settings from the drawer header's gear and taps the switch's row, found by
 * title. orderTabs opens order 000101 and reads its tab texts.
 */
package br.com.lorratia.mnt.help

import android.app.Activity
import android.preference.Preference
import android.view.View
import android.widget.ListView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.activity.SettingsActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings screen from the drawer header's gear: the inputs switch hides and shows an order's Inputs tab. */
class SettingsTest : AppTest() {

    /** Gear → settings → taps the "Aba de insumos" row → back. */
    private fun switchInputs(home: Activity) {
        home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.settingsButton).performClick()
        val settings = next()
        assertTrue(settings is SettingsActivity)
        val list = settings.findViewById<ListView>(android.R.id.list)
        // Finds the switch by its title rather than by position, so other rows in the list do not
        // matter.
        val row = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as? Preference)?.title == settings.getString(R.string.pref_input_title)
        }
        list.performItemClick(null, row, list.adapter.getItemId(row))
        settings.onBackPressed()
    }

    /** Opens an order of the list; returns its tabs. */
    private fun orderTabs(home: Activity): List<String> {
        val order = openOrder(home, "000101")
        val tabs = texts(order.findViewById<View>(R.id.order_tabs))
        order.onBackPressed()
        return tabs
    }

    @Test
    fun inputsSwitchHidesAndShowsTheOrdersInputsTab() {
        val home = loginAs(USER)
        val tabs = listOf(R.string.information, R.string.inputs, R.string.checklist, R.string.pictures).map { home.getString(it) }
        assertEquals(tabs, orderTabs(home).take(4))
        switchInputs(home)
        // With inputs off, the first three tabs are the others, still in order.
        assertEquals(tabs - home.getString(R.string.inputs), orderTabs(home).take(3))
        switchInputs(home)
        assertEquals(tabs, orderTabs(home).take(4))
    }
}
