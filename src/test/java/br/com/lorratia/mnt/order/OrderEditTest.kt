package br.com.lorratia.mnt.order

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.model.ServiceOrder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J6/J7: create a service order from the orders list, open one and change it, against the stand-in. */
class OrderEditTest : AppTest() {

    @Test
    fun newCorrectiveOrderIsCreatedOnTheServerAndListed() {
        val home = loginAs(USER)
        val (order, form) = newOrder(home)
        next(form)
        assertEquals(REQUIRED, form.get().findViewById<TextInputLayout>(R.id.equipmentPicker).error.toString())

        pick(form, R.id.equipmentPicker, "EquipmentPicker", "COMP-002")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Elétrica")
        form.get().findViewById<EditText>(R.id.orderDescriptionInput).setText("Ruído no compressor")
        next(form, order)
        assertTrue(texts(order.get()).contains("COMP-002 - Compressor de Ar Parafuso 37 kW"))

        save(order)
        assertEquals("O.S. criada e sincronizada com sucesso!", ShadowToast.getTextOfLatestToast())
        val created = server.data().find("serviceorder", "description", "Ruído no compressor")!!
        assertEquals(listOf("000106", "000000", "COMP-002", "CORR02"), listOf(created["code"], created["plan"], created["equipment"], created["service"]))
        waitUntil { texts(home).contains("000106") }
    }

    @Test
    fun existingOrderIsOpenedChangedAndUpdatedOnTheServer() {
        val home = loginAs(USER)
        var card: View? = null
        waitUntil { card = items(home.window.decorView).firstOrNull { texts(it).contains("000105") }; card != null }
        card!!.findViewById<View>(R.id.folding_cell).performClick()
        idle()
        card!!.findViewById<View>(R.id.order_info).performClick()
        val order = open()
        tap(order.get().window.decorView, "Manutenção Corretiva Mecânica")
        val form = open(order)
        val description = form.get().findViewById<EditText>(R.id.orderDescriptionInput)
        assertEquals("Ruído anormal na esteira da linha 1", description.text.toString())
        description.setText("Ruído anormal e correia gasta")
        next(form, order)

        save(order)
        assertEquals("O.S. alterada e sincronizada com sucesso!", ShadowToast.getTextOfLatestToast())
        assertEquals("Ruído anormal e correia gasta", server.data().find("serviceorder", "code", "000105")!!["description"])
    }

    /** A preventive service needs a maintenance sequence, whose inputs and checklist the order takes. */
    @Test
    fun preventiveOrderTakesASequenceAndComesWithItsPlan() {
        val (order, form) = newOrder(loginAs(USER))
        pick(form, R.id.equipmentPicker, "EquipmentPicker", "BOMB-001")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Preventiva Mensal")
        next(form)
        assertEquals(REQUIRED, form.get().findViewById<TextInputLayout>(R.id.serviceSequencePicker).error.toString())

        pick(form, R.id.serviceSequencePicker, "MaintenanceSequencePicker", "Mensal - 30 dias")
        next(form, order)
        order.get().findViewById<View>(R.id.next).performClick()
        idle()
        assertTrue(texts(order.get()).containsAll(listOf("2UN PRD0001 - Rolamento 6205 2RS", "ETP002 - Inspeção de vazamentos")))

        save(order)
        val created = server.data().table("serviceorder").last()
        assertEquals(listOf("000001", "PREV01", "1"), listOf(created["plan"], created["service"], created["sequence"]))
        val code = created["code"].toString()
        assertEquals(listOf("PRD0001", "000101", "MEC001", "FER001"), server.data().rows("inputso", "order", code).map { it["code"] })
        assertEquals(listOf("ETP001", "ETP002"), server.data().rows("checkso", "order", code).map { it["code"] })
    }

    /** Offline, the order is kept under the plan LOCAL; the next sync creates it and replaces it by the server's. */
    @Test
    fun orderSavedWhileTheServerIsDownIsKeptLocallyAndSentByTheNextSync() {
        val home = loginAs(USER)
        val (order, form) = newOrder(home)
        pick(form, R.id.equipmentPicker, "EquipmentPicker", "ESTEIRA-03")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Mecânica")
        form.get().findViewById<EditText>(R.id.orderDescriptionInput).setText("Correia patinando")
        next(form, order)

        server.stop()
        save(order)
        assertEquals("O.S. criada e salva localmente. Ela será enviada na próxima sincronização.", ShadowToast.getTextOfLatestToast())
        assertEquals(1L, localOrders())

        server = server.restart()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.synchronize, 0)
        waitUntil(60) { server.data().find("serviceorder", "description", "Correia patinando") != null }
        val code = server.data().find("serviceorder", "description", "Correia patinando")!!["code"].toString()
        waitUntil(60) { texts(home).contains(code) }
        assertEquals(0L, localOrders())
    }

    /** The orders list's "+": the new order screen, which opens the order form at once. */
    private fun newOrder(home: Activity): Pair<ActivityController<Activity>, ActivityController<Activity>> {
        home.findViewById<View>(R.id.addItemFab).performClick()
        val order = open()
        return order to open(order)
    }

    private fun localOrders() = Realm.getDefaultInstance().use { it.where(ServiceOrder::class.java).equalTo("plan", "LOCAL").count() }

    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens the screen the app started last, over [below] (paused meanwhile), as the system would. */
    private fun open(below: ActivityController<*>? = null): ActivityController<Activity> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil(message = { "no screen opened" }) { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Taps the form's "next"; once the form closes, hands its result to [below] and brings that back. */
    private fun next(form: ActivityController<Activity>, below: ActivityController<*>? = null) {
        shadowOf(form.get()).clickMenuItem(R.id.menu_next)
        if (below == null) return
        assertTrue(form.get().isFinishing)
        form.pause()
        shadowOf(below.get()).receiveResult(form.intent, shadowOf(form.get()).resultCode, shadowOf(form.get()).resultIntent)
        below.resume()
        form.stop().destroy()
        idle()
    }

    /** Taps the picker, types [text] in its search field and taps the item showing it. */
    private fun pick(form: ActivityController<Activity>, pickerId: Int, tag: String, text: String) {
        val screen = form.get() as FragmentActivity
        screen.findViewById<View>(pickerId).findViewById<View>(R.id.basePickerInput).performClick()
        idle()
        val root = (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
        root.findViewById<EditText>(R.id.search_view).setText(text)
        idle()
        items(root).first { item -> texts(item).any { it.contains(text) } }.performClick()
        idle()
    }

    private fun save(order: ActivityController<Activity>) {
        shadowOf(order.get()).clickMenuItem(R.id.menu_save)
        waitUntil(message = { "order screen still open" }) { order.get().isFinishing }
    }

    /** The rows of every list on the screen. */
    private fun items(view: View): List<View> = when (view) {
        is RecyclerView -> (0 until view.childCount).map { view.getChildAt(it) }
        is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the card showing [text]. */
    private fun tap(root: View, text: String) {
        var view: View? = views(root).first { it is TextView && it.text.toString() == text }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    companion object {
        const val USER = "joao.silva@lorratia.com.br"
        const val REQUIRED = "Campo obrigatório"
    }
}
