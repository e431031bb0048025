package br.com.lorratia.mnt.requests

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsTabsAdapter
import br.com.lorratia.mnt.ui.main.service.requests.page.RequestsPageFragment
import br.com.lorratia.mnt.ui.service.request.distribute.DistributeActivity
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity
import br.com.lorratia.mnt.ui.service.request.order.RequestOrderActivity
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.ogaclejapan.smarttablayout.SmartTabLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** Service request actions (J23-J26): distribute, finish, answer the survey, and generate an order. */
class RequestActionsTest : AppTest() {

    /** The home screen asks for the camera and pictures on start; the user has allowed them before. */
    @Before
    fun allowPictures() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    }

    @Test
    fun distributeARequestInAnalysis() {
        val main = openRequests("joao.silva@lorratia.com.br")
        val view = openRequest(main, "000010")
        view.findViewById<View>(R.id.requestMainActionButton).performClick()
        settle()
        val form = next() as DistributeActivity
        click(form.findViewById(R.id.executorPicker), "")
        click(dialogView(), "Maria Souza")
        form.findViewById<Spinner>(R.id.baseSpinner).setSelection(2)
        settle()
        shadowOf(form).clickMenuItem(R.id.menu_save)
        val home = home()
        waitUntil { server.data().find("request", "serviceRequest", "000010")["situation"] == "D" }
        val stored = server.data().find("request", "serviceRequest", "000010")
        assertEquals(listOf("000102", "Maria Souza", "1", "ST02"), listOf("executor", "executorName", "priority", "serviceType").map { stored[it].toString() })
        openScreen(home, R.id.service_request)
        waitUntil { codes(home, ServiceRequestSituation.DISTRIBUTED) == listOf("000010", "000012") }
    }

    @Test
    fun finishADistributedRequest() {
        serverAddsRequest("000020", "D", "COMP-002")
        val main = openRequests("joao.silva@lorratia.com.br")
        val view = openRequest(main, "000020")
        view.findViewById<View>(R.id.requestMainActionButton).performClick()
        settle()
        val form = next() as RequestFinishActivity
        form.findViewById<EditText>(R.id.durationInput).apply { requestFocus(); setText("000130") }
        shadowOf(form).clickMenuItem(R.id.menu_confirm)
        assertEquals("Campo obrigatório", form.findViewById<TextInputLayout>(R.id.requestSolutionDescriptionLayout).error)
        assertFalse(form.isFinishing)

        form.findViewById<EditText>(R.id.requestSolutionDescriptionInput).setText("Trocado o filtro de ar")
        shadowOf(form).clickMenuItem(R.id.menu_confirm)
        val home = home()
        waitUntil { server.data().find("request", "serviceRequest", "000020") == null }
        val stored = server.data().table("request").first { it["serviceRequest"] == "000020" }
        assertEquals(listOf("F", "0001:30:00", "Trocado o filtro de ar"), listOf("situation", "duration", "solution").map { stored[it].toString() })
        assertEquals(SimpleDateFormat("yyyyMMdd").format(Date()), stored["finish"].toString().take(8))
        openScreen(home, R.id.service_request)
        waitUntil { codes(home, ServiceRequestSituation.ALL).let { it.isNotEmpty() && "000020" !in it } }
    }

    @Test
    fun answerTheSatisfactionSurvey() {
        launch(SplashScreenActivity::class.java)
        val login = next() as LoginActivity
        enter(login, "maria.souza@lorratia.com.br")
        pickBranch(login, "Filial - Campinas")
        val main = home()
        openScreen(main, R.id.service_request)
        assertEquals(listOf("000009"), codes(main, ServiceRequestSituation.FEEDBACK))
        val view = openRequest(main, "000009", ServiceRequestSituation.FEEDBACK)
        menu(view, R.id.menu_finish)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.needFulfillError, R.id.needTimeError).map { view.findViewById<View>(it).visibility })
        assertFalse(view.isFinishing)

        view.findViewById<View>(R.id.feedbackNeedFulfillRateInput).findViewById<View>(R.id.ratingHappy).performClick()
        view.findViewById<EditText>(R.id.feedbackNeedDescriptionInput).setText("Resolvido de vez")
        view.findViewById<View>(R.id.feedbackRateTimeInput).findViewById<View>(R.id.ratingDissatisfied).performClick()
        view.findViewById<EditText>(R.id.feedbackTimeDescriptionInput).setText("Demorou dois dias")
        menu(view, R.id.menu_finish)
        waitUntil { server.data().find("request", "serviceRequest", "000009") == null }
        val stored = server.data().table("request").first { it["serviceRequest"] == "000009" }
        assertEquals(listOf("F", "1", "Resolvido de vez", "3", "Demorou dois dias"),
            listOf("situation", "needFeedback", "needDescription", "onTimeService", "onTimeDescription").map { stored[it].toString() })
        waitUntil { codes(main, ServiceRequestSituation.ALL).let { it.isNotEmpty() && "000009" !in it } }
    }

    @Test
    fun generateAnOrderFromARequestOnlineAndOffline() {
        serverAddsRequest("000020", "D", "BOMB-001")
        val main = openRequests("joao.silva@lorratia.com.br")
        val view = openRequest(main, "000020")
        val form = newOrder(view)
        assertTrue(texts(form).containsAll(listOf("BOMB-001 - Bomba Centrífuga de Recalque 50 cv", "CC2001 - Utilidades", "CT03 - Casa de Máquinas", "12450")))
        shadowOf(form).clickMenuItem(R.id.menu_save)
        settle()
        assertEquals("Campo obrigatório", form.findViewById<TextInputLayout>(R.id.orderServicePicker).error)
        click(form.findViewById(R.id.orderServicePicker), "")
        click(dialogView(), "Manutenção Corretiva Mecânica")
        form.findViewById<EditText>(R.id.orderCounterOneInput).setText("12500")
        shadowOf(form).clickMenuItem(R.id.menu_save)
        waitUntil { form.isFinishing }
        assertEquals("O.S. salva com sucesso!", ShadowToast.getTextOfLatestToast())
        val order = server.data().find("serviceorder", "serviceRequest", "000020")
        assertEquals(listOf("000106", "BOMB-001", "CORR01", "CC2001", "CT03"),
            listOf("code", "equipment", "service", "costCenterCode", "workCenter").map { order[it].toString() })
        assertEquals("12500", ((order["counter"] as List<*>)[0] as Map<*, *>)["value"].toString())

        click(ordersList(view), "000106")
        val opened = next() as OrderActivity
        assertEquals("000106", opened.supportActionBar!!.title)
        opened.onBackPressed()

        server.stop()
        val offline = newOrder(view)
        click(offline.findViewById(R.id.orderServicePicker), "")
        click(dialogView(), "Manutenção Corretiva Mecânica")
        shadowOf(offline).clickMenuItem(R.id.menu_save)
        waitUntil { offline.isFinishing }
        assertEquals("O.S. salva localmente. Ela será enviada na próxima sincronização.", ShadowToast.getTextOfLatestToast())
        assertEquals(1L, Realm.getDefaultInstance().where(ServiceOrder::class.java).equalTo("plan", "LOCAL").count())

        server = server.restart()
        openScreen(main, R.id.synchronize)
        waitUntil(60) { !Synchronizer.isRunning }
        assertEquals(2, server.data().rows("serviceorder", "serviceRequest", "000020").size)
        assertEquals(0L, Realm.getDefaultInstance().where(ServiceOrder::class.java).equalTo("plan", "LOCAL").count())
        assertEquals(listOf("000106", "000107"), Realm.getDefaultInstance().where(RequestOrder::class.java)
            .equalTo("serviceRequest", "000020").findAll().map { it.orderCode }.sorted())
        assertTrue(texts(ordersList(view)).containsAll(listOf("000106", "000107")))
    }

    /** A request of joao's that the server has, in [situation], for [equipment], opened today. */
    private fun serverAddsRequest(code: String, situation: String, equipment: String) {
        server.data().table("request").add(hashMapOf<String, Any>("serviceRequest" to code, "situation" to situation, "equipment" to equipment,
            "location" to false, "description" to "Parada inesperada", "serviceType" to "ST01", "requesterCode" to "000101",
            "requesterName" to "João da Silva", "costCenter" to "CC2001", "executor" to "000101", "executorName" to "João da Silva",
            "priority" to 2, "dateTime" to SimpleDateFormat("yyyyMMdd").format(Date()) + " 00:00", "solution" to "", "duration" to ""))
    }

    /** Taps "+" on the request's Orders tab; returns the order form. */
    private fun newOrder(view: RequestViewActivity): RequestOrderActivity {
        view.findViewById<ViewPager>(R.id.requestViewPager).currentItem = 1
        settle()
        ordersFragmentView(view).findViewById<View>(R.id.addOrderFab).performClick()
        settle()
        return (next() as RequestOrderActivity).also { settle() }
    }

    private fun ordersFragmentView(view: RequestViewActivity): View =
        view.supportFragmentManager.fragments.first { it.view?.findViewById<View>(R.id.addOrderFab) != null }.requireView()

    private fun ordersList(view: RequestViewActivity): RecyclerView =
        ordersFragmentView(view).findViewById<RecyclerView>(R.id.requestOrdersRecyclerView).apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    private fun pickBranch(screen: LoginActivity, name: String) {
        var list: RecyclerView? = null
        waitUntil(message = { "no branch picker" }) {
            list = screen.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<RecyclerView>(R.id.list) }
            (list?.adapter?.itemCount ?: 0) > 0
        }
        list!!.run {
            measure(0, 0)
            layout(0, 0, 1080, 1920)
            (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(name) }.performClick()
        }
    }

    private fun openRequests(login: String): MainActivity = loginAs(login).also { openScreen(it, R.id.service_request) }

    private fun openScreen(main: MainActivity, item: Int) {
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        settle()
    }

    private fun openRequest(main: MainActivity, code: String, tab: ServiceRequestSituation = ServiceRequestSituation.ALL): RequestViewActivity {
        card(main, tab, code).performClick()
        return (next() as RequestViewActivity).also { settle() }
    }

    /** Lets the debounced searches and delayed posts of the main thread run. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun codes(main: MainActivity, situation: ServiceRequestSituation): List<String> =
        cards(main, situation).map { it.findViewById<TextView>(R.id.requestCode).text.toString() }

    private fun card(main: MainActivity, situation: ServiceRequestSituation, text: String): View =
        cards(main, situation).first { text in texts(it) }

    private fun cards(main: MainActivity, situation: ServiceRequestSituation): List<View> {
        val screen = main.supportFragmentManager.fragments.filterIsInstance<RequestsScreenFragment>().single()
        screen.requireView().findViewById<SmartTabLayout>(R.id.viewPagerTab).getTabAt(RequestsTabsAdapter.indexOf(situation)).performClick()
        settle()
        val page = screen.childFragmentManager.fragments.filterIsInstance<RequestsPageFragment>().single { it.situation == situation }
        val list = page.requireView().findViewById<RecyclerView>(R.id.serviceItemsList)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    private fun menu(activity: Activity, id: Int) {
        assertTrue(activity.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(id, 0))
        settle()
    }

    private fun dialogView(): View = dialog()!!.window!!.decorView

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
