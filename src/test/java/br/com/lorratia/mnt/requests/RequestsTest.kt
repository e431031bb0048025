/*
 * Covers the requests list and a single request through the main screen: listing by situation tab,
 * search, filters, creating, editing and deleting with undo. Tests open the list with
 * openRequests, read the codes of each tab with codes, and wait through assertCodes because the
 * list loads in the background. New requests start from newRequestOnTheBomb, which picks equipment
 * BOMB-001 and sets its first counter. The server rows are read from server.data() and the app's
 * notifications through notices. Holding a lock on server.data() keeps a save waiting, so the test
 * can see its pending sync mark.
 */
package br.com.lorratia.mnt.requests

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.service.request.create.RequestCreateActivity
import br.com.lorratia.mnt.ui.service.request.distribute.DistributeActivity
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Service requests: browse, search and filter; open one; edit it; delete it and undo. */
class RequestsTest : AppTest() {

    @Test
    fun browseSearchAndFilterTheRequests() {
        val main = openRequests()
        // The All tab lists the requests in this order: 000011, 000010, 000012, 000009.
        assertCodes(main, ServiceRequestSituation.ALL, "000011", "000010", "000012", "000009")
        assertCodes(main, ServiceRequestSituation.IN_ANALYSIS, "000011", "000010")
        assertCodes(main, ServiceRequestSituation.DISTRIBUTED, "000012")

        val search = main.findViewById<Toolbar>(R.id.mainToolbar).menu.findItem(R.id.actionSearch)
        search.expandActionView()
        (search.actionView as EditText).setText("esteira")
        assertCodes(main, ServiceRequestSituation.ALL, "000012")
        // Collapsing the search drops the text filter before the service filter is tried.
        search.collapseActionView()

        main.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.actionFilter, 0)
        idle()
        main.findViewById<View>(R.id.filterService).performClick()
        idle()
        // The Mecânica service filter leaves 000012 and 000009.
        tap(main.findViewById(R.id.filtersDrawerContent), "Mecânica")
        assertCodes(main, ServiceRequestSituation.ALL, "000012", "000009")
    }

    @Test
    fun openANewRequest() {
        val main = openRequests()
        val form = newRequestOnTheBomb(main)
        form.findViewById<EditText>(R.id.requestDescriptionInput).requestFocus()
        form.findViewById<View>(R.id.serviceTypeInput).performClick()
        idle()
        tap(dialogView(), "Elétrica")

        shadowOf(form).clickMenuItem(R.id.menu_save)
        // With no description, saving sets an error on the field instead of sending.
        assertNotNull(form.findViewById<EditText>(R.id.requestDescriptionInput).error)

        form.findViewById<EditText>(R.id.requestDescriptionInput).setText("Bomba com vazamento no selo")
        // While this lock is held the server's answer is held back, so the card must still show
        // its sync-status mark; the block returns the row count taken before the answer.
        val sent = synchronized(server.data()) {
            // The stand-in answers only after this block: meanwhile the request waits for its sync.
            shadowOf(form).clickMenuItem(R.id.menu_save)
            val view = next() as RequestViewActivity
            view.onBackPressed()
            val card = card(main, ServiceRequestSituation.ALL, "Bomba com vazamento no selo")
            assertEquals(View.VISIBLE, card.findViewById<View>(R.id.requestSyncStatus).visibility)
            server.data().rows("request").size
        }
        // Exactly one new row is expected once the lock is released.
        waitUntil { server.data().rows("request").size == sent + 1 }
        val created = server.data().find("request", "description", "Bomba com vazamento no selo")
        // The counter 12500 comes from newRequestOnTheBomb, and a new request is stored with
        // situation A.
        assertEquals(listOf("BOMB-001", "ST02", "12500", "A"), listOf("equipment", "serviceType", "counter", "situation").map { created[it].toString() })
        val code = created["serviceRequest"].toString()
        waitUntil { code in codes(main, ServiceRequestSituation.IN_ANALYSIS) }
        val card = card(main, ServiceRequestSituation.ALL, "Bomba com vazamento no selo")
        // The sync-status mark hides once the server has answered.
        assertEquals(View.GONE, card.findViewById<View>(R.id.requestSyncStatus).visibility)
        assertTrue("Solicitação $code criada com sucesso!" in notices())

        // The next synchronization brings the request back from the stand-in: still one card.
        synchronize(main)
        // The sorted list must hold the new code once, with no duplicate card after the request
        // comes back from the server.
        waitUntil { codes(main, ServiceRequestSituation.ALL).sorted() == listOf("000009", "000010", "000011", "000012", code) }
    }

    /** A request moved from an equipment to a location carries no counter, as a location has none. */
    @Test
    fun aRequestMovedToALocationIsSentWithoutTheEquipmentsCounter() {
        val main = openRequests()
        val form = newRequestOnTheBomb(main)
        // Tapping the picker's input opens the EquipmentPicker fragment, so its locations chip can
        // be switched on.
        form.findViewById<View>(R.id.equipmentPicker).findViewById<View>(R.id.basePickerInput).performClick()
        idle()
        form.supportFragmentManager.findFragmentByTag("EquipmentPicker")!!.requireView().findViewById<Chip>(R.id.chip_locations).isChecked = true
        // The check lambda asserts that the picker lists LOC-ADM but not LOC-ANTIGO before
        // LOC-UTIL is picked.
        pick(form, null, "EquipmentPicker", "LOC-UTIL") { assertTrue(it.toString(), it.any { t -> "LOC-ADM" in t } && it.none { t -> "LOC-ANTIGO" in t }) }
        form.findViewById<EditText>(R.id.requestDescriptionInput).setText("Goteira na casa de máquinas")
        shadowOf(form).clickMenuItem(R.id.menu_save)
        waitUntil { server.data().find("request", "description", "Goteira na casa de máquinas") != null }
        val created = server.data().find("request", "description", "Goteira na casa de máquinas")
        // The counter set on BOMB-001 in newRequestOnTheBomb does not travel with the request once
        // it is moved to a location.
        assertEquals(listOf("LOC-UTIL", null), listOf(created["equipment"], created["counter"]))
    }

    @Test
    fun editARequestDescription() {
        val main = openRequests()
        val view = openRequest(main, "000011")
        // An empty description makes save show the layout's error and send nothing.
        view.findViewById<EditText>(R.id.requestDescriptionInput).setText("")
        menu(view, R.id.menu_save)
        assertNotNull(view.findViewById<TextInputLayout>(R.id.requestDescriptionLayout).error)

        view.findViewById<EditText>(R.id.requestDescriptionInput).setText("Ar-condicionado da sala 2 não liga")
        menu(view, R.id.menu_save)
        // A valid save closes the request screen at once, before the server has answered.
        assertTrue(view.isFinishing)
        waitUntil { server.data().find("request", "serviceRequest", "000011")["description"] == "Ar-condicionado da sala 2 não liga" }
        // The card's sync mark hides only after the edit has reached the server.
        waitUntil { card(main, ServiceRequestSituation.ALL, "000011").findViewById<View>(R.id.requestSyncStatus).visibility == View.GONE }

        // Back from the distribute form, the screen still answers: "Distribuir" opens it again, and an edit is sent.
        val again = openRequest(main, "000011")
        // Opening and leaving the distribute form twice checks that the main action still responds
        // each time.
        repeat(2) {
            again.findViewById<View>(R.id.requestMainActionButton).performClick()
            idle()
            (next() as DistributeActivity).onBackPressed()
            idle()
        }
        // And after a pause with no stop, as under a system dialog.
        pauseAndResume(again)
        again.findViewById<EditText>(R.id.requestDescriptionInput).setText("Ar-condicionado da sala 3 não liga")
        menu(again, R.id.menu_save)
        waitUntil { server.data().find("request", "serviceRequest", "000011")["description"] == "Ar-condicionado da sala 3 não liga" }
    }

    @Test
    fun deleteARequestAndUndoBeforeTheSend() {
        // A second request of this requester, for the deletion undone while the stand-in is out of reach.
        serverAddsRequest("000020", "A", "COMP-002")
        val main = openRequests()
        var view = openRequest(main, "000011")
        menu(view, R.id.menu_remove)
        confirm()
        assertTrue(view.isFinishing)
        // After the delete, 000020 takes the top of the list and 000011 is gone.
        assertCodes(main, ServiceRequestSituation.ALL, "000020", "000010", "000012", "000009")
        // While the server is up, the delete removes the row on the server at once.
        assertNull(server.data().find("request", "serviceRequest", "000011"))

        server.stop()
        view = openRequest(main, "000020")
        menu(view, R.id.menu_remove)
        confirm()
        assertTrue(view.isFinishing)
        // With no connection, the request is only marked for deletion and a notification says so.
        waitUntil { "Sem conexão: a solicitação 000020 foi marcada para exclusão." in notices() }
        view = openRequest(main, "000020")
        // A marked request keeps its card, which shows Excluída.
        assertTrue("Excluída" in texts(card(main, ServiceRequestSituation.ALL, "000020")))
        menu(view, R.id.menu_undo_remove)
        assertTrue(ShadowToast.showedToast("Exclusão da solicitação desfeita com sucesso!"))
        assertEquals("Em análise", card(main, ServiceRequestSituation.IN_ANALYSIS, "000020").findViewById<TextView>(R.id.requestSituation).text)
        // The delete was never sent, so the server still has the row after the undo.
        assertNotNull(server.data().find("request", "serviceRequest", "000020"))
    }

    /** The requests list's "+": the new request form, with BOMB-001 picked and its first counter at 12500. */
    private fun newRequestOnTheBomb(main: MainActivity): RequestCreateActivity {
        main.findViewById<View>(R.id.addItemFab).performClick()
        val form = next() as RequestCreateActivity
        pick(form, R.id.equipmentPicker, "EquipmentPicker", "BOMB-001")
        // The field gets focus before its text is set, the same as the other typed fields that
        // need it.
        form.findViewById<EditText>(R.id.firstCounter).apply { requestFocus(); setText("12500") }
        return form
    }

    /** Waits until the cards of a tab show the request [codes]. */
    private fun assertCodes(main: MainActivity, situation: ServiceRequestSituation, vararg codes: String) =
        waitUntil(message = { "$situation shows ${codes(main, situation)}, not ${codes.toList()}" }) { codes(main, situation) == codes.toList() }

    /** The texts of the app's notifications (one per request). */
    private fun notices(): List<String> {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Each notification's EXTRA_TEXT is read as a string, one entry per notification.
        return shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }
}
