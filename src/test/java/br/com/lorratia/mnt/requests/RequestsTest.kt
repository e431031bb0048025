package br.com.lorratia.mnt.requests

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsTabsAdapter
import br.com.lorratia.mnt.ui.main.service.requests.page.RequestsPageFragment
import br.com.lorratia.mnt.ui.service.request.create.RequestCreateActivity
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.ogaclejapan.smarttablayout.SmartTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Service requests (J19-J22): browse, search and filter; open one; edit it; delete it and undo. */
class RequestsTest : AppTest() {

    @Test
    fun browseSearchAndFilterTheRequests() {
        val main = openRequests()
        assertCodes(main, ServiceRequestSituation.ALL, "000011", "000010", "000012", "000009")
        assertCodes(main, ServiceRequestSituation.IN_ANALYSIS, "000011", "000010")
        assertCodes(main, ServiceRequestSituation.DISTRIBUTED, "000012")

        val search = main.findViewById<Toolbar>(R.id.mainToolbar).menu.findItem(R.id.actionSearch)
        search.expandActionView()
        (search.actionView as EditText).setText("esteira")
        assertCodes(main, ServiceRequestSituation.ALL, "000012")
        search.collapseActionView()

        main.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(R.id.actionFilter, 0)
        settle()
        main.findViewById<View>(R.id.filterService).performClick()
        settle()
        click(main.findViewById(R.id.filtersDrawerContent), "Mecânica")
        assertCodes(main, ServiceRequestSituation.ALL, "000012", "000009")
    }

    @Test
    fun openANewRequest() {
        val main = openRequests()
        main.findViewById<View>(R.id.addItemFab).performClick()
        val form = next() as RequestCreateActivity
        click(form.findViewById(R.id.equipmentPicker), "")
        click(dialogView(), "BOMB-001")
        form.findViewById<EditText>(R.id.firstCounter).apply { requestFocus(); setText("12500") }
        form.findViewById<EditText>(R.id.requestDescriptionInput).requestFocus()
        form.findViewById<View>(R.id.serviceTypeInput).performClick()
        settle()
        click(dialogView(), "Elétrica")

        shadowOf(form).clickMenuItem(R.id.menu_save)
        assertNotNull(form.findViewById<EditText>(R.id.requestDescriptionInput).error)

        form.findViewById<EditText>(R.id.requestDescriptionInput).setText("Bomba com vazamento no selo")
        val sent = synchronized(server.data()) {
            // The stand-in answers only after this block: meanwhile the request waits for its sync.
            shadowOf(form).clickMenuItem(R.id.menu_save)
            val view = next() as RequestViewActivity
            view.onBackPressed()
            leave(view)
            val card = card(main, ServiceRequestSituation.ALL, "Bomba com vazamento no selo")
            assertEquals(View.VISIBLE, card.findViewById<View>(R.id.requestSyncStatus).visibility)
            server.data().rows("request").size
        }
        waitUntil { server.data().rows("request").size == sent + 1 }
        val created = server.data().find("request", "description", "Bomba com vazamento no selo")
        assertEquals(listOf("BOMB-001", "ST02", "12500", "A"), listOf("equipment", "serviceType", "counter", "situation").map { created[it].toString() })
        val code = created["serviceRequest"].toString()
        waitUntil { code in codes(main, ServiceRequestSituation.IN_ANALYSIS) }
        val card = card(main, ServiceRequestSituation.ALL, "Bomba com vazamento no selo")
        assertEquals(View.GONE, card.findViewById<View>(R.id.requestSyncStatus).visibility)
        assertTrue("Solicitação $code criada com sucesso!" in notices())

        // The next synchronization brings the request back from the stand-in: still one card.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.synchronize, 0)
        waitUntil(60) { !Synchronizer.isRunning }
        waitUntil { codes(main, ServiceRequestSituation.ALL).sorted() == listOf("000009", "000010", "000011", "000012", code) }
    }

    @Test
    fun editARequestDescription() {
        val main = openRequests()
        val view = openRequest(main, "000011")
        view.findViewById<EditText>(R.id.requestDescriptionInput).setText("")
        menu(view, R.id.menu_save)
        assertNotNull(view.findViewById<TextInputLayout>(R.id.requestDescriptionLayout).error)

        view.findViewById<EditText>(R.id.requestDescriptionInput).setText("Ar-condicionado da sala 2 não liga")
        menu(view, R.id.menu_save)
        leave(view)
        waitUntil { server.data().find("request", "serviceRequest", "000011")["description"] == "Ar-condicionado da sala 2 não liga" }
        waitUntil { card(main, ServiceRequestSituation.ALL, "000011").findViewById<View>(R.id.requestSyncStatus).visibility == View.GONE }
    }

    @Test
    fun deleteARequestAndUndoBeforeTheSend() {
        // A second request of this requester, for the deletion undone while the stand-in is out of reach.
        server.data().table("request").add(hashMapOf<String, Any>("serviceRequest" to "000020", "situation" to "A", "equipment" to "COMP-002",
            "location" to false, "description" to "Compressor desarmando", "requesterCode" to "000101",
            "requesterName" to "João da Silva", "dateTime" to SimpleDateFormat("yyyyMMdd HH:mm").format(Date())))
        val main = openRequests()
        var view = openRequest(main, "000011")
        menu(view, R.id.menu_remove)
        confirm()
        leave(view)
        assertCodes(main, ServiceRequestSituation.ALL, "000020", "000010", "000012", "000009")
        assertNull(server.data().find("request", "serviceRequest", "000011"))

        server.stop()
        view = openRequest(main, "000020")
        menu(view, R.id.menu_remove)
        confirm()
        leave(view)
        waitUntil { "Sem conexão: a solicitação 000020 foi marcada para exclusão." in notices() }
        view = openRequest(main, "000020")
        assertTrue("Excluída" in texts(card(main, ServiceRequestSituation.ALL, "000020")))
        menu(view, R.id.menu_undo_remove)
        assertTrue(ShadowToast.showedToast("Exclusão da solicitação desfeita com sucesso!"))
        assertEquals("Em análise", card(main, ServiceRequestSituation.IN_ANALYSIS, "000020").findViewById<TextView>(R.id.requestSituation).text)
        assertNotNull(server.data().find("request", "serviceRequest", "000020"))
    }

    private fun openRequests(): MainActivity {
        val main = loginAs("joao.silva@lorratia.com.br")
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.service_request, 0)
        settle()
        return main
    }

    private fun openRequest(main: MainActivity, code: String): RequestViewActivity {
        card(main, ServiceRequestSituation.ALL, code).performClick()
        val view = next() as RequestViewActivity
        settle()
        return view
    }

    /** Lets the debounced searches and delayed posts of the main thread run. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** The request codes on the cards of a tab, after tapping the tab. */
    private fun codes(main: MainActivity, situation: ServiceRequestSituation): List<String> =
        cards(main, situation).map { it.findViewById<TextView>(R.id.requestCode).text.toString() }

    private fun card(main: MainActivity, situation: ServiceRequestSituation, text: String): View {
        var card: View? = null
        waitUntil(message = { "no card with $text" }) { cards(main, situation).firstOrNull { text in texts(it) }?.also { card = it } != null }
        return card!!
    }

    /** The cards of a tab (none while its list has not come yet), after tapping the tab. */
    private fun cards(main: MainActivity, situation: ServiceRequestSituation): List<View> {
        val screen = main.supportFragmentManager.fragments.filterIsInstance<RequestsScreenFragment>().single()
        screen.requireView().findViewById<SmartTabLayout>(R.id.viewPagerTab).getTabAt(RequestsTabsAdapter.indexOf(situation)).performClick()
        settle()
        val page = screen.childFragmentManager.fragments.filterIsInstance<RequestsPageFragment>().singleOrNull { it.situation == situation }
        val list = page?.view?.findViewById<RecyclerView>(R.id.serviceItemsList) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    /** Waits until the cards of a tab show the request [codes]. */
    private fun assertCodes(main: MainActivity, situation: ServiceRequestSituation, vararg codes: String) =
        waitUntil(message = { "$situation shows ${codes(main, situation)}, not ${codes.toList()}" }) { codes(main, situation) == codes.toList() }

    /** The texts of the app's notifications (one per request). */
    private fun notices(): List<String> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    private fun menu(activity: Activity, id: Int) {
        assertTrue(activity.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(id, 0))
        settle()
    }

    private fun dialogView(): View = dialog()!!.window!!.decorView

    /** Back on the list, the closed request [screen] is paused and stopped, as Android does once the list shows again. */
    private fun leave(screen: Activity) {
        assertTrue(screen.isFinishing)
        val controller = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(shadowOf(screen))
        (controller as ActivityController<*>).pause().stop()
        settle()
    }

    private fun confirm() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Taps the first view showing [text] (for "", the first tappable one), or the row holding it. */
    private fun click(root: View, text: String) {
        var target = find(root) { if (text.isEmpty()) it.hasOnClickListeners() else it is TextView && it.text.toString().contains(text) }
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        assertNotNull("nothing to tap for '$text' in ${texts(root)}", target)
        target!!.performClick()
        settle()
    }

    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), predicate) }.firstOrNull()
        else -> null
    }
}
