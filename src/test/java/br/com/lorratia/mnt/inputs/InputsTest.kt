/*
 * Drives the order screen's Inputs tab through the UI against the test server. One test adds a
 * product, a labour and a tool input and deletes a listed one. It then checks the rows the order's
 * save sends and the rows shown again after the next sync. The other test manages the failure
 * occurrences of a done labour input, including a screen the system recreates, and checks the
 * occurrences sent with the order. The helpers open the tab and read RecyclerView rows by
 * scrolling each position into view. They also tap an inner view of the row that shows a given
 * text, and choose an input type from the add dialog.
 */
package br.com.lorratia.mnt.inputs

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.components.pickers.ocurrence.SolutionPicker
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.ogaclejapan.smarttablayout.SmartTabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

/** The order's inputs and the failure occurrences of its done inputs, from the Inputs tab. */
class InputsTest : AppTest() {

    /**
     * The row text of the product input that order 000101 already holds; the first test deletes it
     * and checks that it is neither listed nor sent.
     */
    private val seal = "1UN PRD0004 - Selo mecânico 1 1/4 pol."

    @Test
    fun inputsAreListedIncludedDeletedAndSentWithTheOrder() {
        val home = loginAs(USER)
        var order = openInputs(home, "000101")
        assertTrue(inputs(order).containsAll(listOf(seal, "2H 000101 - João da Silva")))

        // A product: the stock look-up of one without balance, then of one with two warehouses.
        val product = include(order, "Produto")
        pick(product, R.id.form_task_picker, "DialogTask", "T02")
        pick(product, R.id.form_product_picker, "DialogProduct", "PRD0005", search = "graxa")
        product.findViewById<View>(R.id.button_check_sb2).performClick()
        // The warning dialog's texts are polled because the stock look-up answers asynchronously;
        // PRD0005 has no balance in the server's data.
        waitUntil { dialog()?.let { texts(it) }?.any { "O produto não possui saldo!" in it } == true }
        confirm()
        pick(product, R.id.form_product_picker, "DialogProduct", "PRD0001")
        product.findViewById<View>(R.id.button_check_sb2).performClick()
        // Two list rows mean one per warehouse; the texts below show each row as location, then
        // quantity, so warehouse 01 holds 24.0 and warehouse 02 holds 6.0.
        waitUntil { (dialog() as? CompatAlertDialog)?.listView?.childCount == 2 }
        val stock = (dialog() as CompatAlertDialog).listView
        assertEquals(listOf("Local: 01", "Quantidade: 24.0", "Local: 02", "Quantidade: 6.0"), texts(stock))
        // Clicking position 1 chooses warehouse 02, which the form writes into its warehouse
        // field.
        stock.performItemClick(stock.getChildAt(1), 1, 1)
        assertEquals("02", product.findViewById<EditText>(R.id.form_warehouse_picker).text.toString())
        // Saved without its quantity, the form names the missing field.
        save(product)
        assertEquals("É necessário informar a quantidade", product.findViewById<TextInputLayout>(R.id.form_amount_text_layout).error?.toString())
        product.findViewById<EditText>(R.id.form_amount_text).setText("3")
        leave(product, R.id.menu_save)

        val labor = include(order, "Mão de obra")
        pick(labor, R.id.form_task_picker, "DialogTask", "T01")
        pick(labor, R.id.form_labor_picker, "DialogLabor", "Pedro Santos", search = "Pedro")
        pickNow(labor, R.id.form_startdate_picker)
        // With a start of now and an amount of 1:30, the form fills the end field, which is only
        // checked to be non-blank. The same amount is listed as 1.50H and sent as 1.5.
        labor.findViewById<EditText>(R.id.form_amount_text).setText("1:30")
        assertTrue(labor.findViewById<EditText>(R.id.form_enddate_picker).text.isNotBlank())
        leave(labor, R.id.menu_save)

        val tool = include(order, "Ferramentas")
        pick(tool, R.id.form_task_picker, "DialogTask", "T03")
        pick(tool, R.id.form_tool_picker, "DialogTool", "FER002")
        tool.findViewById<EditText>(R.id.form_resourceamount_text).setText("1")
        pickNow(tool, R.id.form_startdate_picker)
        tool.findViewById<EditText>(R.id.form_amount_text).setText("2")
        // Done, it may not end after now.
        tool.findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked = true
        save(tool)
        assertEquals("Um insumo realizado não pode terminar depois do momento atual.", ShadowToast.getTextOfLatestToast())
        assertFalse(tool.isFinishing)
        tool.findViewById<CheckBox>(R.id.form_isdone_checkbox).isChecked = false
        leave(tool, R.id.menu_save)

        // Tapping the input view of the seal row opens its form, where the delete menu and a
        // confirm remove it.
        tapRow(order, R.id.inputs_list, seal, R.id.input)
        val deleted = next()
        shadowOf(deleted).clickMenuItem(R.id.menu_delete)
        confirm()
        waitUntil { deleted.isFinishing }
        idle()
        val added = listOf("3UN PRD0001 - Rolamento 6205 2RS", "1.50H 000105 - Pedro Santos", "2H FER002 - Multímetro digital")
        // The list itself is the assertion message, so a failure shows every row text.
        assertTrue(inputs(order).toString(), inputs(order).containsAll(added) && seal !in inputs(order))

        shadowOf(order).clickMenuItem(R.id.menu_save)
        waitUntil { order.isFinishing }
        assertTrue(ShadowToast.showedToast("O.S. alterada e sincronizada com sucesso!"))
        // Each server row of inputso for order 000101 and plan 000000 becomes type, task, code,
        // amount and warehouse. The amount goes through num, so 3 and 3.0 compare equal. Only the
        // product row carries a warehouse, and the labour and tool rows have null there.
        val sent = server.data().rows("inputso", "order", "000101", "plan", "000000").map { listOf(it["type"], it["task"], it["code"], num(it["amount"]), it["warehouse"]) }
        assertTrue(sent.toString(), sent.containsAll(listOf(listOf("P", "T02", "PRD0001", 3.0, "02"), listOf("M", "T01", "000105", 1.5, null), listOf("F", "T03", "FER002", 2.0, null))))
        assertTrue(sent.none { it[2] == "PRD0004" })

        // The sync that follows the save brings them back with the order.
        waitUntil(60) { !Synchronizer.isRunning }
        // Reopened after the sync, the order shows the same additions and no seal, so the data
        // brought back keeps the edits.
        order = openInputs(home, "000101")
        assertTrue(inputs(order).toString(), inputs(order).containsAll(added) && seal !in inputs(order))
    }

    @Test
    fun occurrencesOfADoneLabourAreManagedAndSentWithTheOrder() {
        val home = loginAs(USER)
        val order = openInputs(home, "000103")
        // Order 000103 holds a done labour input whose form offers the occurrences button.
        tapRow(order, R.id.inputs_list, "1.50H 000101 - João da Silva", R.id.input)
        val labor = next()
        labor.findViewById<View>(R.id.button_occurrences).performClick()
        val list = next()
        // Each occurrence shows its problem, cause and solution as separate code-and-name texts,
        // and rows flattens them into one list.
        assertTrue(rows(list).containsAll(listOf("P03 - Superaquecimento", "C03 - Falta de lubrificação", "S03 - Lubrificação corretiva")))

        // A new one: the problem is required, and the problems offered leave out those excepted for the family.
        list.findViewById<View>(R.id.occurrence_fab).performClick()
        var manage = next()
        save(manage)
        assertEquals("Campo obrigatório", manage.findViewById<TextInputLayout>(R.id.problem_picker).error?.toString())
        // The block receives the picker's texts: P03 is offered, while P01 is left out as excepted
        // for the family.
        pick(manage, R.id.problem_picker, "ProblemPicker", "Vibração excessiva") { assertTrue(it.toString(), "P03" in it && "P01" !in it) }
        // The locations chip lists the associated occurrences instead, problems among them.
        pick(manage, R.id.cause_picker, "CausePicker", "Desalinhamento do eixo") {
            // The cause picker is looked up by the tag passed to pick, and its view is read while
            // the picker is open.
            val picker = (manage as FragmentActivity).supportFragmentManager.findFragmentByTag("CausePicker")!!.requireView()
            picker.findViewById<Chip>(R.id.chip_locations).isChecked = true
            waitUntil { "P02" in texts(picker) }
            picker.findViewById<Chip>(R.id.chip_belongings).isChecked = true
            // Checking the belongings chip again drops P02, so the list follows whichever chip is
            // checked.
            waitUntil { "P02" !in texts(picker) }
        }
        leave(manage, R.id.menu_save)
        assertTrue(rows(list).containsAll(listOf("P02 - Vibração excessiva", "C02 - Desalinhamento do eixo")))

        // It is edited (a solution), and the one the input had is deleted.
        tapRow(list, R.id.occurrence_list, "P02 - Vibração excessiva", R.id.cardview_edit)
        manage = next()
        // Made anew by the system with its picker open, the screen shows the picker again.
        manage.findViewById<View>(R.id.solution_picker).findViewById<View>(R.id.basePickerInput).performClick()
        idle()
        val remade = recreate(manage) as FragmentActivity
        // The restored fragment is found by its class name as tag, and it has loaded once S02 is
        // among its texts. It is dismissed so that pick can open it again normally.
        waitUntil { remade.supportFragmentManager.findFragmentByTag(SolutionPicker::class.java.name)?.view?.let { "S02" in texts(it) } == true }
        (remade.supportFragmentManager.findFragmentByTag(SolutionPicker::class.java.name) as DialogFragment).dismiss()
        idle()
        // Later steps must use the recreated activity, since the old instance is no longer the one
        // shown.
        manage = remade
        pick(manage, R.id.solution_picker, SolutionPicker::class.java.name, "Alinhamento a laser")
        leave(manage, R.id.menu_save)
        tapRow(list, R.id.occurrence_list, "P03 - Superaquecimento", R.id.cardview_edit)
        manage = next()
        leave(manage, R.id.menu_delete)
        // The edited occurrence now shows its S02 solution, and every row of the deleted P03
        // occurrence is gone.
        assertTrue(rows(list).toString(), "S02 - Alinhamento a laser" in rows(list) && "P03 - Superaquecimento" !in rows(list))

        // Each screen is saved from the top down, and the order's save is what reaches the server.
        leave(list, R.id.menu_save)
        leave(labor, R.id.menu_save)
        shadowOf(order).clickMenuItem(R.id.menu_save)
        waitUntil { order.isFinishing }
        val sent = server.data().find("inputso", "order", "000103", "plan", "000000", "type", "M", "code", "000101")!!["occurrences"] as List<*>
        // Only the new occurrence's problem, cause and solution are expected, so the P03
        // occurrence deleted on the list is absent from what the labour row sends.
        assertEquals(sent.toString(), listOf(listOf("P02", "C02", "S02")), sent.map { (it as Map<*, *>).let { o -> listOf(o["problem"], o["cause"], o["solution"]) } })
    }

    // region helpers

    private fun num(value: Any?) = (value as Number?)?.toDouble()

    /** Opens order [code] from home on its Inputs tab. */
    private fun openInputs(home: MainActivity, code: String): OrderActivity = openOrder(home, code).also { order ->
        order.findViewById<SmartTabLayout>(R.id.order_tabs).getTabAt(1).performClick()
        // Tab index 1 is Inputs; the add button being shown marks the tab's page as laid out.
        waitUntil { order.findViewById<View>(R.id.inputs_fab)?.isShown == true }
    }

    /** The rows of [list], scrolled through as a user would. */
    private fun rowViews(list: RecyclerView) = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { position ->
        list.scrollToPosition(position)
        // Idling the main looper after each scroll lets the RecyclerView lay out the row at that
        // position. Positions that still have no view holder are dropped by mapNotNull.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /**
     * The default list is the occurrences list. Each row adds all its texts, so one occurrence row
     * adds several entries.
     */
    private fun rows(screen: Activity, listId: Int = R.id.occurrence_list) = rowViews(screen.findViewById(listId)).flatMap(::texts)

    private fun inputs(order: OrderActivity) = rows(order, R.id.inputs_list)

    /**
     * The first row containing the text is used. If no row has it, an AssertionError names the
     * text instead of a null failure.
     */
    private fun tapRow(screen: Activity, listId: Int, text: String, viewId: Int) =
        (rowViews(screen.findViewById(listId)).firstOrNull { text in texts(it) } ?: throw AssertionError("no row $text"))
            .findViewById<View>(viewId).performClick()

    /** Taps the Inputs tab's add button and chooses [type]; returns the form opened. */
    private fun include(order: OrderActivity, type: String): Activity {
        order.findViewById<View>(R.id.inputs_fab).performClick()
        val types = (dialog() as AlertDialog).listView
        // The type label's index in the dialog's adapter is clicked with a null view. first throws
        // if no item equals the label.
        types.performItemClick(null, (0 until types.adapter.count).first { types.adapter.getItem(it) == type }, 0)
        return next()
    }

    /** Opens the date picker of [fieldId] and takes the day and the time it is now. */
    private fun pickNow(screen: Activity, fieldId: Int) =
        Calendar.getInstance().let { pickDate(screen, screen.findViewById(fieldId), it, it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE]) }

    private fun save(screen: Activity) {
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        // The always-true wait only lets pending work run. The screen may stay open, so callers
        // can check field errors or toasts afterwards.
        waitUntil { true }
    }

    // endregion
}
