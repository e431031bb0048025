/*
 * Drives a service order's cancel and finish flows through the app's own screens and then reads
 * back what the server stored. Each test logs in, opens an order from the home list and uses the
 * private helpers in a fixed order: cancel types a reason into the cancellation dialog, while
 * finishForm, pickDate and fill complete the finalization form. The close helper then reads and
 * dismisses the result dialog. Rows are read from server.data(), and server.stop() followed by
 * server.restart() covers the offline path. Reassigning the restarted server to the server field
 * lets later reads reach the running instance.
 */
package br.com.lorratia.mnt.order

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.components.pickers.DateTimePicker
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Cancel and finish a service order from its screen: online, offline, and once the server closed it. */
class CancelFinishTest : AppTest() {

    @Test
    fun cancelledOrderLeavesTheListAndTheServerKeepsTheReason() {
        // Every test logs in before doing anything else, so the session is set up while the server
        // is still up.
        val home = loginAs(USER)
        val order = openOrder(home, "000101")
        // The reason typed here is expected back unchanged in the server row's cancellationReason.
        cancel(order, "Bomba substituída")

        // The result dialog's texts must be read before it is dismissed, which is why close
        // returns them.
        assertEquals(listOf("O.S. cancelada e sincronizada com sucesso!", "Fechar"), close(order))
        // A cancelled order's row keeps state C, but the list helper no longer shows it, so the
        // row is read straight from the server's table.
        assertEquals(listOf("C", "Bomba substituída"), serverOrder("000101", "_state", "cancellationReason"))
        // The card leaves the list only after the app refreshes, so the test polls instead of
        // asserting at once.
        waitUntil { "000101" !in texts(home) }
    }

    @Test
    fun finishedOrderLeavesTheListAndTheServerKeepsDatesCountersAndObservation() {
        val home = loginAs(USER)
        val order = openOrder(home, "000103")
        val form = finishForm(order)
        // The form's start is yesterday at 08:00 (set by finishForm), so an end at 07:00 on the
        // same day is one hour too early and must raise the date error.
        pickDate(form, form.findViewById(R.id.realEndDateInput), yesterday(), 7, 0)
        assertEquals("A data final não pode ser anterior à data inicial", form.findViewById<DateTimePicker>(R.id.realEndDateInput).error)
        // An end of 10:30 yesterday is after the 08:00 start, which clears the error; these two
        // times come back as "$YESTERDAY 08:00" and "$YESTERDAY 10:30".
        pickDate(form, form.findViewById(R.id.realEndDateInput), yesterday(), 10, 30)
        fill(form, "Relé térmico trocado", "8200", "5400")

        assertEquals(listOf("O.S. finalizada com sucesso!", "Fechar"), close(order))
        // F003 is what the server stores for the fault that fill always picks.
        assertEquals(listOf("F", "$YESTERDAY 08:00", "$YESTERDAY 10:30", "Relé térmico trocado", "F003"),
            serverOrder("000103", "_state", "realInitialDate", "realFinalDate", "finalizationObservation", "fault"))
        // The strings "8200" and "5400" typed into counter one and counter two come back as
        // numbers on equipment COMP-002.
        assertEquals(listOf(8200, 5400), counters("COMP-002"))
        waitUntil { "000103" !in texts(home) }
    }

    @Test
    fun finishingTheLastOrderOfARequestOffersToFinishTheRequestToo() {
        // Order 000105 is used here because finishing it is expected to trigger the request
        // prompt; with no counters passed to fill, its counter fields stay untouched.
        val order = openOrder(loginAs(USER), "000105")
        val form = finishForm(order)
        pickDate(form, form.findViewById(R.id.realEndDateInput), yesterday(), 10, 30)
        fill(form, "Correia trocada")

        // This dialog is an AlertDialog with both Não and Sim, unlike the single-button close
        // dialog, so close cannot be used here.
        waitUntil { dialog() is AlertDialog }
        assertEquals(listOf("O.S. finalizada com sucesso!", "Deseja finalizar também a solicitação de serviço relacionada?", "Não", "Sim"),
            texts(dialog()!!))
        confirm()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still take it.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RequestFinishActivity::class.java.name, started.component!!.className)
        // The use block closes the Realm instance after the lookup.
        Realm.getDefaultInstance().use { realm ->
            val request = realm.where(ServiceRequest::class.java).equalTo("localId", started.getStringExtra("requestLocalIdKey")).findFirst()
            assertEquals("000012", request!!.serviceRequest)
        }
    }

    @Test
    fun withTheServerDownBothAreKeptLocallyAndSentByTheNextSync() {
        val home = loginAs(USER)
        // The server stops only after login, so both the cancel and the finish below must fall
        // back to local storage.
        server.stop()
        val cancelled = openOrder(home, "000101")
        cancel(cancelled, "Bomba substituída")
        assertEquals(listOf("O.S. cancelada localmente. Ela será enviada na próxima sincronização.", "Fechar"), close(cancelled))
        val finished = openOrder(home, "000103")
        val form = finishForm(finished)
        pickDate(form, form.findViewById(R.id.realEndDateInput), yesterday(), 10, 30)
        fill(form, "Relé térmico trocado", "8200", "5400")
        assertEquals(listOf("O.S. finalizada localmente. Ela será enviada na próxima sincronização.", "Fechar"), close(finished))

        // The cards stay, marked: unfolding one tells how it was closed.
        card(home, "000101").findViewById<View>(R.id.folding_cell).performClick()
        assertEquals("O.S. 000101 cancelada. Motivo: Bomba substituída", ShadowToast.getTextOfLatestToast())
        card(home, "000103").findViewById<View>(R.id.folding_cell).performClick()
        assertEquals("O.S. 000103 finalizada. Observação: Relé térmico trocado", ShadowToast.getTextOfLatestToast())

        // restart returns a new instance, which must replace the field so server.data() reads the
        // running server.
        server = server.restart()
        synchronize(home)
        // Both cards leave the list only once the sync has sent them.
        waitUntil { "000101" !in texts(home) && "000103" !in texts(home) }
        assertEquals(listOf("C", "Bomba substituída"), serverOrder("000101", "_state", "cancellationReason"))
        // No stop was entered: the order goes without stop dates.
        assertEquals(listOf("F", "$YESTERDAY 08:00", "$YESTERDAY 10:30", "Relé térmico trocado", "F003", null, null),
            serverOrder("000103", "_state", "realInitialDate", "realFinalDate", "finalizationObservation", "fault", "downTime", "upTime"))
        assertEquals(listOf(8200, 5400), counters("COMP-002"))
    }

    @Test
    fun anOrderTheServerAlreadyFinishedShowsTheConflict() {
        val home = loginAs(USER)
        // The row is changed on the server after the app has already loaded the order, so the app
        // still offers the cancel, but the sync conflicts with the server.
        server.data().find("serviceorder", "code", "000101")!!["_state"] = "F"
        val order = openOrder(home, "000101")
        cancel(order, "Bomba substituída")

        // In this error dialog the only button is the negative one, with the text OK, so the wait
        // checks BUTTON_NEGATIVE instead of the positive button.
        waitUntil { (dialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEGATIVE)?.text == "OK" }
        assertEquals(listOf("Erro na sincronização", "A O.S. 000101 foi finalizada no servidor e não pode mais ser alterada.", "OK"),
            texts(dialog()!!))
        // android.R.id.button2 is the AlertDialog's negative button, which is the OK shown above.
        confirm(android.R.id.button2)
        waitUntil { order.isFinishing }
        // The server keeps its own state F and stores no cancellation reason.
        assertEquals(listOf("F", null), serverOrder("000101", "_state", "cancellationReason"))
    }

    /** The server's row of order [code] (cancelled and finished ones included): the values of [fields]. */
    private fun serverOrder(code: String, vararg fields: String): List<Any?> =
        server.data().table("serviceorder").first { it["code"] == code }.let { row -> fields.map { row[it] } }

    /**
     * Values are converted through Number.toInt, so the comparison with Int literals holds
     * whatever numeric type the server row stores.
     */
    private fun counters(equipment: String) = serverCounters(equipment).map { (it["value"] as Number).toInt() }

    /** Taps "cancel order" in the menu of [order], types [reason] and confirms. */
    private fun cancel(order: Activity, reason: String) {
        shadowOf(order).clickMenuItem(R.id.menu_cancel)
        // Idling lets the menu action add the cancellation dialog fragment before it is looked up
        // by tag.
        idle()
        // The dialog lives in the framework fragmentManager, not in supportFragmentManager.
        val view = order.fragmentManager.findFragmentByTag("DialogCancellation").view
        view.findViewById<EditText>(R.id.cancellation_reason).setText(reason)
        view.findViewById<View>(R.id.confirm_cancel).performClick()
    }

    /** Taps "finish order" in the menu of [order]; returns the finalization form, started yesterday at 08:00. */
    private fun finishForm(order: Activity): Activity {
        shadowOf(order).clickMenuItem(R.id.menu_finish)
        // Every form returned by this helper already has its start at yesterday 08:00, which the
        // end-date checks in the tests rely on.
        return next().also { pickDate(it, it.findViewById(R.id.realStartDateInput), yesterday(), 8, 0) }
    }

    /** Types [counters] and [observation] on the finalization [form], picks a fault and confirms: the form hands it to the order. */
    private fun fill(form: Activity, observation: String, vararg counters: String) {
        // zip stops at the shorter list, so with no counters neither field is touched, and with
        // one counter only counter one is filled.
        for ((field, value) in listOf(R.id.orderCounterOneInput, R.id.orderCounterTwoInput).zip(counters)) {
            form.findViewById<EditText>(field).setText(value)
        }
        form.findViewById<EditText>(R.id.form_observation_text).setText(observation)
        // The fault is always Sobrecarga elétrica, which is why every finish expects fault F003 on
        // the server.
        pick(form, R.id.form_fault_picker, "DialogFaultPicker", "Sobrecarga elétrica")
        leave(form, R.id.menu_confirm)
    }

    /** Waits for the closing message of [order], taps "Fechar" and returns the message. */
    private fun close(order: Activity): List<String> {
        // The close dialog is recognised by its positive button reading Fechar, which tells it
        // apart from the error dialog whose negative button reads OK.
        waitUntil { (dialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "Fechar" }
        val shown = texts(dialog()!!)
        confirm()
        // Tapping Fechar finishes the order screen; waiting for that keeps the next step from
        // acting on a screen that is closing.
        waitUntil { order.isFinishing }
        return shown
    }

    companion object {
        /** Yesterday as the server stores dates (yyyyMMdd). */
        val YESTERDAY: String = String.format("%tY%<tm%<td", yesterday())
    }
}
