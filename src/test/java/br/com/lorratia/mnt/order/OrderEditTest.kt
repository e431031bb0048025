/*
 * Creates and edits service orders through the order screen and its form, then checks the rows the
 * server stores. newOrder opens the order screen from the list's "+", and that screen opens the
 * form at once, so two activities come back in that order. Each form is filled with pick and
 * setText, left with leave, and then save taps the menu and waits for the order screen to finish.
 * The offline tests stop the server before save, check the count from localOrders, then restart
 * the server and synchronize so the pending order is sent.
 */
package br.com.lorratia.mnt.order

import android.app.Activity
import android.view.View
import android.widget.EditText
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Create a service order from the orders list, open one and change it, against the stand-in. */
class OrderEditTest : AppTest() {

    @Test
    fun newCorrectiveOrderIsCreatedOnTheServerAndListed() {
        val home = loginAs(USER)
        val (order, form) = newOrder(home)
        shadowOf(form).clickMenuItem(R.id.menu_next)
        // Pressing next with no equipment picked keeps the form open and flags the equipment
        // picker with REQUIRED.
        assertEquals(REQUIRED, form.findViewById<TextInputLayout>(R.id.equipmentPicker).error.toString())

        pick(form, R.id.equipmentPicker, "EquipmentPicker", "COMP-002", search = "COMP-002")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Elétrica", search = "Manutenção Corretiva Elétrica")
        form.findViewById<EditText>(R.id.orderDescriptionInput).setText("Ruído no compressor")
        leave(form, R.id.menu_next)
        // After the form is left, the order screen shows the picked equipment as "code - name".
        assertTrue(texts(order).contains("COMP-002 - Compressor de Ar Parafuso 37 kW"))

        save(order)
        assertTrue(ShadowToast.showedToast("O.S. criada e sincronizada com sucesso!"))
        val created = server.data().find("serviceorder", "description", "Ruído no compressor")!!
        // A corrective order is stored with plan 000000 and the service's code, CORR02 here,
        // instead of its label.
        assertEquals(listOf("000106", "000000", "COMP-002", "CORR02"), listOf(created["code"], created["plan"], created["equipment"], created["service"]))
        // The new code shows up in the home list only after the app refreshes it.
        waitUntil { texts(home).contains("000106") }
    }

    @Test
    fun existingOrderIsOpenedChangedAndUpdatedOnTheServer() {
        val order = openOrder(loginAs(USER), "000105")
        // Tapping the service text on the order screen reopens the form with the order's current
        // values.
        tap(order.window.decorView, "Manutenção Corretiva Mecânica")
        val form = next()
        val description = form.findViewById<EditText>(R.id.orderDescriptionInput)
        assertEquals("Ruído anormal na esteira da linha 1", description.text.toString())
        description.setText("Ruído anormal e correia gasta")
        leave(form, R.id.menu_next)
        // Back with changes asks before discarding them; "Não" stays on the order.
        order.onBackPressed()
        // android.R.id.button2 is the dialog's negative button, Não, which keeps the order screen
        // open so the edits survive.
        confirm(android.R.id.button2)
        assertFalse(order.isFinishing)

        save(order)
        assertTrue(ShadowToast.showedToast("O.S. alterada e sincronizada com sucesso!"))
        assertEquals("Ruído anormal e correia gasta", server.data().find("serviceorder", "code", "000105")!!["description"])
    }

    /** A preventive service needs a maintenance sequence, whose inputs and checklist the order takes. */
    @Test
    fun preventiveOrderTakesASequenceAndComesWithItsPlan() {
        val (order, form) = newOrder(loginAs(USER))
        pick(form, R.id.equipmentPicker, "EquipmentPicker", "BOMB-001", search = "BOMB-001")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Preventiva Mensal", search = "Preventiva Mensal")
        shadowOf(form).clickMenuItem(R.id.menu_next)
        // With a preventive service picked, the sequence picker becomes required and blocks next
        // until it is filled.
        assertEquals(REQUIRED, form.findViewById<TextInputLayout>(R.id.serviceSequencePicker).error.toString())

        pick(form, R.id.serviceSequencePicker, "MaintenanceSequencePicker", "Mensal - 30 dias", search = "Mensal - 30 dias")
        leave(form, R.id.menu_next)
        // This next button on the order screen moves to the page whose texts list the sequence's
        // inputs and checklist.
        order.findViewById<View>(R.id.next).performClick()
        idle()
        assertTrue(texts(order).containsAll(listOf("2UN PRD0001 - Rolamento 6205 2RS", "ETP002 - Inspeção de vazamentos")))

        save(order)
        // The newly created row is taken as the last one in the table, which holds only while no
        // other order is added during the test.
        val created = server.data().table("serviceorder").last()
        // A preventive order carries plan 000001 and sequence "1", where the corrective one above
        // got plan 000000.
        assertEquals(listOf("000001", "PREV01", "1"), listOf(created["plan"], created["service"], created["sequence"]))
        val code = created["code"].toString()
        // The inputs and checklist steps are stored as rows of their own, tied to the new order by
        // its code.
        assertEquals(listOf("PRD0001", "000101", "MEC001", "FER001"), server.data().rows("inputso", "order", code).map { it["code"] })
        assertEquals(listOf("ETP001", "ETP002"), server.data().rows("checkso", "order", code).map { it["code"] })
    }

    /** Offline, the order is kept under the plan LOCAL; the next sync creates it and replaces it by the server's. */
    @Test
    fun orderSavedWhileTheServerIsDownIsKeptLocallyAndSentByTheNextSync() {
        val home = loginAs(USER)
        val (order, form) = newOrder(home)
        pick(form, R.id.equipmentPicker, "EquipmentPicker", "ESTEIRA-03", search = "ESTEIRA-03")
        pick(form, R.id.orderServicePicker, "OrderServiceTypePicker", "Manutenção Corretiva Mecânica", search = "Manutenção Corretiva Mecânica")
        form.findViewById<EditText>(R.id.orderDescriptionInput).setText("Correia patinando")
        leave(form, R.id.menu_next)

        server.stop()
        save(order)
        assertEquals("O.S. criada e salva localmente. Ela será enviada na próxima sincronização.", ShadowToast.getTextOfLatestToast())
        // Exactly one order is kept locally while the server is down.
        assertEquals(1L, localOrders())

        server = server.restart()
        synchronize(home)
        // The code is given by the server on creation, so it is looked up by the unique
        // description.
        val code = server.data().find("serviceorder", "description", "Correia patinando")!!["code"].toString()
        waitUntil { texts(home).contains(code) }
        // After the sync the local copy is gone, so the server's order is the only one left.
        assertEquals(0L, localOrders())
    }

    /** A location order changed while the stand-in is out of reach is kept as local, so the next sync sends it. */
    @Test
    fun locationOrderChangedWhileTheServerIsDownIsSentByTheNextSync() {
        val home = loginAs(USER)
        val order = openOrder(home, "000104")
        // This order is opened by its location service, so the edit follows the same path as an
        // order on equipment.
        tap(order.window.decorView, "Manutenção Corretiva Predial")
        val form = next()
        form.findViewById<EditText>(R.id.orderDescriptionInput).setText("Infiltração e calha entupida")
        leave(form, R.id.menu_next)

        server.stop()
        save(order)
        server = server.restart()
        synchronize(home)
        assertEquals("Infiltração e calha entupida", server.data().find("serviceorder", "code", "000104")!!["description"])
    }

    /** The orders list's "+": the new order screen, which opens the order form at once. */
    private fun newOrder(home: Activity): Pair<Activity, Activity> {
        home.findViewById<View>(R.id.addItemFab).performClick()
        // The pair is built left to right, so the first next() is the order screen and the second
        // is the form it opened.
        return next() to next()
    }

    private fun save(order: Activity) {
        shadowOf(order).clickMenuItem(R.id.menu_save)
        // The message lambda gives a clearer failure if saving never closes the order screen.
        waitUntil(message = { "order screen still open" }) { order.isFinishing }
    }

    companion object {
        /**
         * The message a required field shows when it is left empty.
         */
        const val REQUIRED = "Campo obrigatório"
    }
}
