package br.com.lorratia.mnt.order

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.components.pickers.DateTimePicker
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity
import com.google.android.material.navigation.NavigationView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** J8/J9: cancel and finish a service order from its screen: online, offline, and once the server closed it. */
@Config(qualifiers = "h2000dp")
class CancelFinishTest : AppTest() {

    @Test
    fun cancelledOrderLeavesTheListAndTheServerKeepsTheReason() {
        val home = loginAs(USER)
        val order = openOrder(home, "000101")
        cancel(order, "Bomba substituída")

        assertEquals(listOf("O.S. cancelada e sincronizada com sucesso!", "Fechar"), close(order))
        assertEquals(listOf("C", "Bomba substituída"), serverOrder("000101", "_state", "cancellationReason"))
        waitUntil { "000101" !in texts(home) }
    }

    @Test
    fun finishedOrderLeavesTheListAndTheServerKeepsDatesCountersAndObservation() {
        val home = loginAs(USER)
        val order = openOrder(home, "000103")
        shadowOf(order.get()).clickMenuItem(R.id.menu_finish)
        val form = open(order).get() as FragmentActivity
        pickDate(form, R.id.realStartDateInput, 8, 0)
        pickDate(form, R.id.realEndDateInput, 7, 0)
        assertEquals("A data final não pode ser anterior à data inicial", form.findViewById<DateTimePicker>(R.id.realEndDateInput).error)
        pickDate(form, R.id.realEndDateInput, 10, 30)
        fill(form, "Relé térmico trocado", "8200", "5400")
        confirm(form, order)

        assertEquals(listOf("O.S. finalizada com sucesso!", "Fechar"), close(order))
        assertEquals(listOf("F", "$YESTERDAY 08:00", "$YESTERDAY 10:30", "Relé térmico trocado", "F003"),
            serverOrder("000103", "_state", "realInitialDate", "realFinalDate", "finalizationObservation", "fault"))
        assertEquals(listOf(8200, 5400), counters("COMP-002"))
        waitUntil { "000103" !in texts(home) }
    }

    @Test
    fun finishingTheLastOrderOfARequestOffersToFinishTheRequestToo() {
        val home = loginAs(USER)
        val order = openOrder(home, "000105")
        shadowOf(order.get()).clickMenuItem(R.id.menu_finish)
        val form = open(order).get() as FragmentActivity
        pickDate(form, R.id.realStartDateInput, 8, 0)
        pickDate(form, R.id.realEndDateInput, 10, 30)
        fill(form, "Correia trocada")
        confirm(form, order)

        waitUntil { dialog() is AlertDialog }
        val alert = dialog() as AlertDialog
        assertEquals(listOf("O.S. finalizada com sucesso!", "Deseja finalizar também a solicitação de serviço relacionada?", "Não", "Sim"),
            texts(alert.window!!.decorView))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { app.peekNextStartedActivity() != null }
        val started = app.nextStartedActivity
        assertEquals(RequestFinishActivity::class.java.name, started.component!!.className)
        Realm.getDefaultInstance().use { realm ->
            val request = realm.where(ServiceRequest::class.java).equalTo("localId", started.getStringExtra("requestLocalIdKey")).findFirst()
            assertEquals("000012", request!!.serviceRequest)
        }
    }

    @Test
    fun withTheServerDownBothAreKeptLocallyAndSentByTheNextSync() {
        val home = loginAs(USER)
        server.stop()
        val cancelled = openOrder(home, "000101")
        cancel(cancelled, "Bomba substituída")
        assertEquals(listOf("O.S. cancelada localmente. Ela será enviada na próxima sincronização.", "Fechar"), close(cancelled))
        val finished = openOrder(home, "000103")
        shadowOf(finished.get()).clickMenuItem(R.id.menu_finish)
        val form = open(finished).get() as FragmentActivity
        pickDate(form, R.id.realStartDateInput, 8, 0)
        pickDate(form, R.id.realEndDateInput, 10, 30)
        fill(form, "Relé térmico trocado", "8200", "5400")
        confirm(form, finished)
        assertEquals(listOf("O.S. finalizada localmente. Ela será enviada na próxima sincronização.", "Fechar"), close(finished))

        // The cards stay, marked: unfolding one tells how it was closed.
        card(home, "000101").findViewById<View>(R.id.folding_cell).performClick()
        assertEquals("O.S. 000101 cancelada. Motivo: Bomba substituída", ShadowToast.getTextOfLatestToast())
        card(home, "000103").findViewById<View>(R.id.folding_cell).performClick()
        assertEquals("O.S. 000103 finalizada. Observação: Relé térmico trocado", ShadowToast.getTextOfLatestToast())

        server = server.restart()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.synchronize, 0)
        waitUntil(60) { "000101" !in texts(home) && "000103" !in texts(home) }
        assertEquals(listOf("C", "Bomba substituída"), serverOrder("000101", "_state", "cancellationReason"))
        assertEquals(listOf("F", "$YESTERDAY 08:00", "$YESTERDAY 10:30", "Relé térmico trocado", "F003"),
            serverOrder("000103", "_state", "realInitialDate", "realFinalDate", "finalizationObservation", "fault"))
        assertEquals(listOf(8200, 5400), counters("COMP-002"))
    }

    @Test
    fun anOrderTheServerAlreadyFinishedShowsTheConflict() {
        val home = loginAs(USER)
        server.data().find("serviceorder", "code", "000101")!!["_state"] = "F"
        val order = openOrder(home, "000101")
        cancel(order, "Bomba substituída")

        waitUntil { (dialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEGATIVE)?.text == "OK" }
        val alert = dialog() as AlertDialog
        assertEquals(listOf("Erro na sincronização", "A O.S. 000101 foi finalizada no servidor e não pode mais ser alterada.", "OK"),
            texts(alert.window!!.decorView))
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { order.get().isFinishing }
        assertEquals(listOf("F", null), serverOrder("000101", "_state", "cancellationReason"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The server's row of order [code] (cancelled and finished ones included): the values of [fields]. */
    private fun serverOrder(code: String, vararg fields: String): List<Any?> =
        server.data().table("serviceorder").first { it["code"] == code }.let { row -> fields.map { row[it] } }

    @Suppress("UNCHECKED_CAST")
    private fun counters(equipment: String) =
        (server.data().find("equipment", "code", equipment)!!["counter"] as List<Map<String, Any>>).map { (it["value"] as Number).toInt() }

    private fun card(home: MainActivity, code: String): View {
        waitUntil { items(home.window.decorView).any { texts(it).contains(code) } }
        return items(home.window.decorView).first { texts(it).contains(code) }
    }

    /** Unfolds the card of order [code] on the home list and taps its info button; returns the order screen. */
    private fun openOrder(home: MainActivity, code: String): ActivityController<Activity> {
        val card = card(home, code)
        card.findViewById<View>(R.id.folding_cell).performClick()
        idle()
        card.findViewById<View>(R.id.order_info).performClick()
        return open()
    }

    /** Opens the screen the app started last, over [below] (paused meanwhile), as the system would. */
    private fun open(below: ActivityController<*>? = null): ActivityController<Activity> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil(message = { "no screen opened" }) { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Taps "cancel order" in the menu of [order], types [reason] and confirms. */
    private fun cancel(order: ActivityController<Activity>, reason: String) {
        shadowOf(order.get()).clickMenuItem(R.id.menu_cancel)
        idle()
        val view = order.get().fragmentManager.findFragmentByTag("DialogCancellation").view
        view.findViewById<EditText>(R.id.cancellation_reason).setText(reason)
        view.findViewById<View>(R.id.confirm_cancel).performClick()
    }

    /** Types [counters] and [observation] on the finalization [form] and picks a fault. */
    private fun fill(form: FragmentActivity, observation: String, vararg counters: String) {
        for ((field, value) in listOf(R.id.orderCounterOneInput, R.id.orderCounterTwoInput).zip(counters)) {
            form.findViewById<EditText>(field).setText(value)
        }
        form.findViewById<EditText>(R.id.form_observation_text).setText(observation)
        form.findViewById<View>(R.id.form_fault_picker).performClick()
        idle()
        val picker = (form.supportFragmentManager.findFragmentByTag("DialogFaultPicker") as DialogFragment).requireView()
        items(picker).first { texts(it).any { text -> "Sobrecarga elétrica" in text } }.performClick()
        idle()
    }

    /** Confirms the finalization [form] and hands its result back to [order], as the system would. */
    private fun confirm(form: FragmentActivity, order: ActivityController<Activity>) {
        shadowOf(form).clickMenuItem(R.id.menu_confirm)
        assertEquals(true, form.isFinishing)
        shadowOf(order.get()).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        order.resume()
    }

    /** Waits for the closing message of [order], taps "Fechar" and returns the message. */
    private fun close(order: ActivityController<Activity>): List<String> {
        waitUntil { (dialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "Fechar" }
        val alert = dialog() as AlertDialog
        val shown = texts(alert.window!!.decorView)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { order.get().isFinishing }
        return shown
    }

    /** Taps the date field [id] and picks yesterday at [hour]:[minute] in its date and time dialogs. */
    private fun pickDate(form: FragmentActivity, id: Int, hour: Int, minute: Int) {
        form.findViewById<View>(id).findViewById<View>(R.id.basePickerInput).performClick()
        idle()
        val day = yesterday()
        val date = form.supportFragmentManager.findFragmentByTag("DATE_TIME_DIALOG") as DatePickerDialog
        date.onDayOfMonthSelected(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        date.notifyOnDateListener()
        date.dismiss()
        idle()
        val time = form.supportFragmentManager.findFragmentByTag("TIME_DIALOG_TAG") as TimePickerDialog
        time.onTimeSetListener.onTimeSet(time, hour, minute, 0)
        time.dismiss()
        idle()
    }

    /** The rows of every list on the screen. */
    private fun items(view: View): List<View> = when (view) {
        is RecyclerView -> (0 until view.childCount).map { view.getChildAt(it) }
        is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val USER = "joao.silva@lorratia.com.br"

        private fun yesterday() = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }

        /** Yesterday as the server stores dates (yyyyMMdd). */
        val YESTERDAY: String = String.format("%tY%<tm%<td", yesterday())
    }
}
