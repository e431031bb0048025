/*
 * Runs each action a service request offers and checks the server's request and order rows
 * afterwards. The act helper opens a request and taps its main action, which opens the distribute
 * form or the finish form depending on the request's situation. The order tests reach the
 * request's Orders tab through newOrder, and ordersList lays out the tab's RecyclerView so its
 * items can be tapped and read. After a request leaves an open situation, server.data().find no
 * longer returns it, so those tests read the raw table instead. The offline order path stops the
 * server, checks localOrders and then synchronizes.
 */
package br.com.lorratia.mnt.requests

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.service.request.distribute.DistributeActivity
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity
import br.com.lorratia.mnt.ui.service.request.order.RequestOrderActivity
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** Service request actions: distribute, finish, answer the survey, and generate an order. */
class RequestActionsTest : AppTest() {

    @Test
    fun distributeARequestInAnalysis() {
        // Request 000010 is in analysis, so its main action opens the distribute form.
        val form = act("000010") as DistributeActivity
        pick(form, R.id.executorPicker, "ExecutorPicker", "Maria Souza")
        // Choosing the third base entry is what the test expects to see stored as priority 1.
        form.findViewById<Spinner>(R.id.baseSpinner).setSelection(2)
        idle()
        shadowOf(form).clickMenuItem(R.id.menu_save)
        val home = home()
        // The save goes to the server in the background, so the test polls until situation D
        // appears.
        waitUntil { server.data().find("request", "serviceRequest", "000010")["situation"] == "D" }
        val stored = server.data().find("request", "serviceRequest", "000010")
        assertEquals(listOf("000102", "Maria Souza", "1", "ST02"), listOf("executor", "executorName", "priority", "serviceType").map { stored[it].toString() })
        drawer(home, R.id.service_request)
        // The Distributed tab should now list 000010 before 000012, which was already distributed.
        waitUntil { codes(home, ServiceRequestSituation.DISTRIBUTED) == listOf("000010", "000012") }
    }

    @Test
    fun finishADistributedRequest() {
        // The server adds a request with situation D, so its main action opens the finish form.
        serverAddsRequest("000020", "D", "COMP-002")
        val form = act("000020") as RequestFinishActivity
        // The duration is typed as the digits 000130 into the focused field and is stored as
        // 0001:30:00.
        form.findViewById<EditText>(R.id.durationInput).apply { requestFocus(); setText("000130") }
        shadowOf(form).clickMenuItem(R.id.menu_confirm)
        // Without a solution description, confirming is refused: the layout shows the required
        // error and the form stays open.
        assertEquals("Campo obrigatório", form.findViewById<TextInputLayout>(R.id.requestSolutionDescriptionLayout).error)
        assertFalse(form.isFinishing)

        form.findViewById<EditText>(R.id.requestSolutionDescriptionInput).setText("Trocado o filtro de ar")
        shadowOf(form).clickMenuItem(R.id.menu_confirm)
        val home = home()
        // Once the request is finished, find stops returning it, so the wait ends when it becomes
        // null.
        waitUntil { server.data().find("request", "serviceRequest", "000020") == null }
        // The finished row is read straight from the table, since find no longer returns it.
        val stored = server.data().table("request").first { it["serviceRequest"] == "000020" }
        assertEquals(listOf("F", "0001:30:00", "Trocado o filtro de ar"), listOf("situation", "duration", "solution").map { stored[it].toString() })
        // Only the first eight characters, yyyyMMdd, are compared, so the time part of finish does
        // not matter.
        assertEquals(SimpleDateFormat("yyyyMMdd").format(Date()), stored["finish"].toString().take(8))
        drawer(home, R.id.service_request)
        // isNotEmpty keeps an empty, not yet loaded list from passing the check that 000020 is
        // missing.
        waitUntil { codes(home, ServiceRequestSituation.ALL).let { it.isNotEmpty() && "000020" !in it } }
    }

    @Test
    fun answerTheSatisfactionSurvey() {
        // This user and branch see request 000009 as the only one awaiting feedback.
        val main = openRequests("maria.souza@lorratia.com.br", branch = "Filial - Campinas")
        assertEquals(listOf("000009"), codes(main, ServiceRequestSituation.FEEDBACK))
        val view = openRequest(main, "000009", ServiceRequestSituation.FEEDBACK)
        menu(view, R.id.menu_finish)
        // Finishing with no ratings picked shows both error markers and keeps the screen open.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.needFulfillError, R.id.needTimeError).map { view.findViewById<View>(it).visibility })
        assertFalse(view.isFinishing)

        view.findViewById<View>(R.id.feedbackNeedFulfillRateInput).findViewById<View>(R.id.ratingHappy).performClick()
        view.findViewById<EditText>(R.id.feedbackNeedDescriptionInput).setText("Resolvido de vez")
        view.findViewById<View>(R.id.feedbackRateTimeInput).findViewById<View>(R.id.ratingDissatisfied).performClick()
        view.findViewById<EditText>(R.id.feedbackTimeDescriptionInput).setText("Demorou dois dias")
        menu(view, R.id.menu_finish)
        waitUntil { server.data().find("request", "serviceRequest", "000009") == null }
        val stored = server.data().table("request").first { it["serviceRequest"] == "000009" }
        // In this test the happy face is stored as needFeedback 1 and the dissatisfied face as
        // onTimeService 3, each next to its typed description.
        assertEquals(listOf("F", "1", "Resolvido de vez", "3", "Demorou dois dias"),
            listOf("situation", "needFeedback", "needDescription", "onTimeService", "onTimeDescription").map { stored[it].toString() })
        waitUntil { codes(main, ServiceRequestSituation.ALL).let { it.isNotEmpty() && "000009" !in it } }
    }

    @Test
    fun generateAnOrderFromARequestOnlineAndOffline() {
        serverAddsRequest("000020", "D", "BOMB-001")
        val main = openRequests()
        val view = openRequest(main, "000020")
        val form = newOrder(view)
        // The new order form is filled in advance from request 000020: equipment, cost center,
        // work center and counter 12450.
        assertTrue(texts(form).containsAll(listOf("BOMB-001 - Bomba Centrífuga de Recalque 50 cv", "CC2001 - Utilidades", "CT03 - Casa de Máquinas", "12450")))
        shadowOf(form).clickMenuItem(R.id.menu_save)
        idle()
        // The service type is the required field that blocks the first save.
        assertEquals("Campo obrigatório", form.findViewById<TextInputLayout>(R.id.orderServicePicker).error)
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Mecânica")
        form.findViewById<EditText>(R.id.orderCounterOneInput).setText("12500")
        shadowOf(form).clickMenuItem(R.id.menu_save)
        waitUntil { form.isFinishing }
        assertEquals("O.S. salva com sucesso!", ShadowToast.getTextOfLatestToast())
        val order = server.data().find("serviceorder", "serviceRequest", "000020")
        assertEquals(listOf("000106", "BOMB-001", "CORR01", "CC2001", "CT03"),
            listOf("code", "equipment", "service", "costCenterCode", "workCenter").map { order[it].toString() })
        // The counter typed in the form, 12500, replaces the 12450 the form started with, as the
        // first item of the order's counter list.
        assertEquals("12500", ((order["counter"] as List<*>)[0] as Map<*, *>)["value"].toString())

        tap(ordersList(view), "000106")
        // Tapping the new code in the request's Orders tab opens the order screen with that code
        // as its title.
        val opened = next() as OrderActivity
        assertEquals("000106", opened.supportActionBar!!.title)
        opened.onBackPressed()

        server.stop()
        val offline = newOrder(view)
        pick(offline, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Mecânica")
        shadowOf(offline).clickMenuItem(R.id.menu_save)
        waitUntil { offline.isFinishing }
        assertEquals("O.S. salva localmente. Ela será enviada na próxima sincronização.", ShadowToast.getTextOfLatestToast())
        // The order made while the server is down is kept as one local order.
        assertEquals(1L, localOrders())

        server = server.restart()
        synchronize(main)
        // After the sync the server holds both orders for request 000020.
        assertEquals(2, server.data().rows("serviceorder", "serviceRequest", "000020").size)
        assertEquals(0L, localOrders())
        // Sorting the codes makes the check independent of the order in which Realm returns the
        // links.
        assertEquals(listOf("000106", "000107"), Realm.getDefaultInstance().where(RequestOrder::class.java)
            .equalTo("serviceRequest", "000020").findAll().map { it.orderCode }.sorted())
        assertTrue(texts(ordersList(view)).containsAll(listOf("000106", "000107")))
    }

    /** Opens request [code] and taps its main action; returns the form it opens. */
    private fun act(code: String): Activity {
        openRequest(openRequests(), code).findViewById<View>(R.id.requestMainActionButton).performClick()
        idle()
        return next()
    }

    /** Taps "+" on the request's Orders tab; returns the order form. */
    private fun newOrder(view: RequestViewActivity): RequestOrderActivity {
        // Page 1 of the request's pager is the Orders tab; idle lets its fragment be created.
        view.findViewById<ViewPager>(R.id.requestViewPager).currentItem = 1
        idle()
        ordersFragmentView(view).findViewById<View>(R.id.addOrderFab).performClick()
        idle()
        // The idle after next() lets the form finish loading the request's data before the test
        // reads it.
        return (next() as RequestOrderActivity).also { idle() }
    }

    private fun ordersFragmentView(view: RequestViewActivity): View =
        view.supportFragmentManager.fragments.first { it.view?.findViewById<View>(R.id.addOrderFab) != null }.requireView()

    private fun ordersList(view: RequestViewActivity): RecyclerView =
        ordersFragmentView(view).findViewById<RecyclerView>(R.id.requestOrdersRecyclerView).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
}
