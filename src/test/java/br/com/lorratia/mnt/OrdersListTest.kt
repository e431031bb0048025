/*
 * Exercises the service-order list on home: tabs by time range, search, filters with their badge,
 * bookmarks kept across a relaunch, play and pause sending worked time, and undoing a cancellation
 * made without a connection. The lists are read through each tab's RecyclerView: page finds the
 * tab's list, orders reads the codes of the laid-out rows, and card returns one row's view. order
 * and doneLabour read detached Realm copies, and filterCount reads the badge text by drawing it.
 */
package br.com.lorratia.mnt

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersScreenFragment
import br.com.lorratia.mnt.ui.main.service.orders.page.OrdersPageFragment
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The service-order list: tabs, search, filters, bookmark, play/pause and undo. */
class OrdersListTest : AppTest() {

    @Test
    fun tabsSearchAndFiltersNarrowTheList() {
        val home = loginAs(USER)
        // The list fills after the entry sync, so the full tab is awaited before the ranges are
        // compared.
        waitUntil { orders(home, TimeRange.ALL).size == 5 }
        // Today's orders and the delayed one (000103); 000102 is tomorrow and 000104 ten days ahead.
        assertEquals(setOf("000101", "000103", "000105"), orders(home, TimeRange.DAY).toSet())
        // Ranges are checked to nest (day in week, week in month); only containment is asserted
        // for the wider tabs.
        assertTrue(orders(home, TimeRange.WEEK).containsAll(orders(home, TimeRange.DAY)))
        assertTrue("000104" !in orders(home, TimeRange.WEEK))
        assertTrue(orders(home, TimeRange.MONTH).containsAll(orders(home, TimeRange.WEEK)))

        val toolbar = home.findViewById<Toolbar>(R.id.mainToolbar)
        val search = toolbar.menu.findItem(R.id.actionSearch)
        // Expanding the item shows the search field; typing triggers the search, and waitUntil
        // runs the main looper's clock so any delayed search is applied.
        search.expandActionView()
        (search.actionView as EditText).setText("transportadora")
        waitUntil { orders(home, TimeRange.ALL) == listOf("000105") }
        // Collapsing the search restores the unfiltered list.
        search.collapseActionView()
        waitUntil { orders(home, TimeRange.ALL).size == 5 }

        // The filter action opens the filters drawer; its entries appear only after layout, so
        // each step waits for its view before tapping it.
        toolbar.menu.performIdentifierAction(R.id.actionFilter, 0)
        val drawer = home.findViewById<View>(R.id.filtersDrawerContent)
        waitUntil { drawer.findViewById<View>(R.id.filterCostCenter) != null }
        drawer.findViewById<View>(R.id.filterCostCenter).performClick()
        waitUntil { views(drawer).any { it is TextView && it.text == "CC2001" } }
        tap(drawer, "CC2001")
        // Compared as a list, so the order of the rows is asserted as well as which ones remain.
        waitUntil { orders(home, TimeRange.ALL) == listOf("000104", "000102", "000101", "000103") }
        // Back goes from the cost-center choices to the filter entries, where the service-type
        // filter is offered.
        home.onBackPressed()
        waitUntil { drawer.findViewById<View>(R.id.filterByTypeOfServices) != null }
        drawer.findViewById<View>(R.id.filterByTypeOfServices).performClick()
        waitUntil { drawer.findViewById<View>(R.id.filterTypePreventive) != null }
        drawer.findViewById<View>(R.id.filterTypePreventive).performClick()
        waitUntil { orders(home, TimeRange.ALL) == listOf("000102") }
        // Both filters (cost center and preventive type) are active, so the badge shows 2.
        assertEquals("2", filterCount(toolbar))
    }

    @Test
    fun aBookmarkStaysAfterTheAppIsOpenedAgain() {
        // keepConnection lets the relaunch below go straight to home without the login screen.
        var home = loginAs(USER, keepConnection = true)
        waitUntil { orders(home, TimeRange.ALL).size == 5 }
        card(home, TimeRange.ALL, "000103").findViewById<View>(R.id.titleBookmark).performClick()
        // The bookmark reaches Realm after the tap is handled, so it is polled.
        waitUntil { order("000103").bookmark }

        // launch's open closes finished screens, so the old home is destroyed before the splash
        // starts.
        home.finish()
        launch(SplashScreenActivity::class.java)
        home = home()
        waitUntil { orders(home, TimeRange.ALL).size == 5 }
        // Bookmarked orders come first.
        assertEquals("000103", orders(home, TimeRange.ALL).first())
        assertTrue(order("000103").bookmark)
    }

    @Test
    fun playAndPauseSendTheWorkedTime() {
        val home = loginAs(USER)
        waitUntil { orders(home, TimeRange.DAY).size == 3 }
        val playing = card(home, TimeRange.DAY, "000101")
        playing.findViewById<View>(R.id.folding_cell).performClick()
        playing.findViewById<View>(R.id.playpause_button).performClick()
        // Unfolding the card shows its play button; playing stores the order and its task in
        // preferences.
        assertEquals("000101", AppPreferences.shared().playingOrderCode)
        assertEquals("T01", AppPreferences.shared().playingOrderTask)

        // Another order can't be worked while one plays, unless the setting allows it.
        val other = card(home, TimeRange.DAY, "000105")
        other.findViewById<View>(R.id.folding_cell).performClick()
        // While one order plays, unfolding another shows this toast and no play button.
        assertEquals(home.getString(R.string.error_task_in_progress), ShadowToast.getTextOfLatestToast())
        assertTrue(other.findViewById<View>(R.id.playpause_button) == null)
        // With this preference set, the same tap on the other card now offers a play button.
        AppPreferences.shared().mntOrderTask = true
        other.findViewById<View>(R.id.folding_cell).performClick()
        assertTrue(other.findViewById<View>(R.id.playpause_button) != null)

        // Two minutes later the user pauses and says half the task is done.
        AppPreferences.shared().playingOrderStartDate = Transformer.toProtheusDate(Date(System.currentTimeMillis() - 120_000))
        card(home, TimeRange.DAY, "000101").findViewById<View>(R.id.playpause_button).performClick()
        waitUntil { dialog() is AlertDialog }
        dialog()!!.findViewById<SeekBar>(R.id.seek_percent)!!.progress = 50
        confirm()
        waitUntil { ShadowToast.showedToast(home.getString(R.string.order_progress_successfully_synchronized)) }

        // single fails unless exactly one labour row with a non-zero sequence was sent for the
        // order and plan.
        val sent = server.data().rows("inputso", "order", "000101", "plan", "000000", "type", "M").single { it["sequence"] != "0" }
        assertEquals("T01", sent["task"])
        assertEquals(50.0, (sent["percent"] as Number).toDouble(), 0.0)
        // Two minutes counted in hours are 120 / 3600 ≈ 0.033, so the bound holds with some slack.
        assertTrue((sent["amount"] as Number).toDouble() >= 0.03)
        // The sync that follows brings the worked time back as a done labour input.
        waitUntil { !Synchronizer.isRunning && doneLabour("000101")?.sequence == sent["sequence"] }
        assertEquals(sent["amount"], doneLabour("000101")!!.amount)
        assertNull(AppPreferences.shared().playingOrderCode)

        // A task then started on another tab keeps playing.
        val next = card(home, TimeRange.ALL, "000105")
        next.findViewById<View>(R.id.folding_cell).performClick()
        next.findViewById<View>(R.id.playpause_button).performClick()
        // A condition that holds at once still runs one idle(20) of the main looper, so the play
        // tap's posted work is done before preferences are read.
        waitUntil { true }
        assertEquals("000105", AppPreferences.shared().playingOrderCode)
    }

    @Test
    fun aLocalCancellationCanBeUndone() {
        val home = loginAs(USER)
        waitUntil { orders(home, TimeRange.DAY).size == 3 }
        val card = card(home, TimeRange.DAY, "000101")
        card.findViewById<View>(R.id.folding_cell).performClick()
        card.findViewById<View>(R.id.view_order_list_item).performClick()
        val screen = next() as OrderActivity

        // Without a connection the cancellation stays on the device.
        server.stop()
        shadowOf(screen).clickMenuItem(R.id.menu_cancel)
        waitUntil { dialog()?.findViewById<View>(R.id.cancellation_reason) != null }
        val reason = dialog()!!
        reason.findViewById<EditText>(R.id.cancellation_reason).setText("Equipamento desativado")
        reason.findViewById<View>(R.id.confirm_cancel).performClick()
        waitUntil { order("000101").localState == "C" }
        confirm()

        waitUntil { orders(home, TimeRange.DAY).contains("000101") }
        // A long press on the folded card opens the dialog offering to revert the local
        // cancellation.
        card(home, TimeRange.DAY, "000101").findViewById<View>(R.id.folding_cell).performLongClick()
        waitUntil { dialog() != null }
        tap(dialogView(), home.getString(R.string.revert_cancellation))
        waitUntil { order("000101").localState == null }
        // Reverting clears the local state and also the reason typed before.
        assertNull(order("000101").cancellationReason)
    }

    // region helpers

    private fun page(home: MainActivity, range: TimeRange): RecyclerView {
        // single fails when there is no orders screen or more than one; the page is then picked by
        // its time range.
        val screen = home.supportFragmentManager.fragments.filterIsInstance<OrdersScreenFragment>().single()
        val page = screen.childFragmentManager.fragments.filterIsInstance<OrdersPageFragment>().single { it.timeRange == range }
        return page.requireView().findViewById(R.id.serviceItemsList)
    }

    /** The codes of the orders a tab shows (the screen is tall enough for every card), in order. */
    private fun orders(home: MainActivity, range: TimeRange): List<String> {
        val list = page(home, range)
        // Rows not laid out have no view holder and are dropped by mapNotNull, so a card off the
        // screen would be missing from the result instead of failing.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { position ->
            list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.serviceOrderCode)?.text?.toString()
        }
    }

    /** The card of an order on a tab. */
    private fun card(home: MainActivity, range: TimeRange, code: String): View {
        var card: View? = null
        waitUntil {
            // An absent code gives indexOf -1, which has no view holder, so the loop keeps waiting
            // until the card appears or time runs out.
            card = page(home, range).findViewHolderForAdapterPosition(orders(home, range).indexOf(code))?.itemView
            card != null
        }
        return card!!
    }

    /**
     * copyFromRealm detaches the order so its fields stay readable after use closes the Realm; a
     * missing code fails on !!.
     */
    private fun order(code: String): ServiceOrder = Realm.getDefaultInstance().use {
        it.copyFromRealm(it.where(ServiceOrder::class.java).equalTo("code", code).findFirst()!!)
    }

    /**
     * Null until the sync has stored a done labour input, which the safe call in the waiting
     * condition tolerates.
     */
    private fun doneLabour(code: String): Input? = Realm.getDefaultInstance().use { realm ->
        realm.where(Input::class.java).equalTo("order", code).equalTo("type", "M").equalTo("isDone", true)
            .findFirst()?.let { realm.copyFromRealm(it) }
    }

    /** The number the filter icon's badge shows, or null without a badge. */
    private fun filterCount(toolbar: Toolbar): String? {
        // The badge is layer 1 of the icon; an icon that is not a LayerDrawable means no badge, so
        // null.
        val icon = toolbar.menu.findItem(R.id.actionFilter).icon as? LayerDrawable ?: return null
        var text: String? = null
        // A Canvas subclass records the string handed to drawText instead of rendering it; if
        // several are drawn, the last one is kept.
        icon.getDrawable(1).draw(object : Canvas() {
            override fun drawText(shown: String, x: Float, y: Float, paint: Paint) {
                text = shown
            }
        })
        return text
    }

    // endregion
}
