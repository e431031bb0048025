package br.com.lorratia.mnt.inputs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.components.pickers.ocurrence.SolutionPicker
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.material.textfield.TextInputLayout
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import com.wdullaer.materialdatetimepicker.R as PickerR
import androidx.appcompat.app.AlertDialog as CompatAlertDialog

/** J12 and J13: the order's inputs and the failure occurrences of its done inputs, from the Inputs tab. */
class InputsTest : AppTest() {

    private val seal = "1UN PRD0004 - Selo mecânico 1 1/4 pol."

    @Test
    fun inputsAreListedIncludedDeletedAndSentWithTheOrder() {
        val home = loginAs("joao.silva@lorratia.com.br")
        var order = openOrder(home, "000101")
        assertTrue(inputs(order).containsAll(listOf(seal, "2H 000101 - João da Silva")))

        // A product: the stock look-up of one without balance, then of one with two warehouses.
        val product = include(order, "Produto")
        pick(product, R.id.form_task_picker, "DialogTask", "T02")
        pick(product, R.id.form_product_picker, "DialogProduct", "PRD0005", search = "graxa")
        product.findViewById<View>(R.id.button_check_sb2).performClick()
        waitUntil { dialog()?.let { texts(it.window!!.decorView) }?.any { "O produto não possui saldo!" in it } == true }
        (dialog() as CompatAlertDialog).getButton(BUTTON_POSITIVE).performClick()
        pick(product, R.id.form_product_picker, "DialogProduct", "PRD0001")
        product.findViewById<View>(R.id.button_check_sb2).performClick()
        waitUntil { (dialog() as? CompatAlertDialog)?.listView?.childCount == 2 }
        val stock = (dialog() as CompatAlertDialog).listView
        assertEquals(listOf("Local: 01", "Quantidade: 24.0", "Local: 02", "Quantidade: 6.0"), texts(stock))
        stock.performItemClick(stock.getChildAt(1), 1, 1)
        assertEquals("02", product.findViewById<EditText>(R.id.form_warehouse_picker).text.toString())
        // Saved without its quantity, the form names the missing field.
        save(product)
        assertEquals("É necessário informar a quantidade", product.findViewById<TextInputLayout>(R.id.form_amount_text_layout).error?.toString())
        product.findViewById<EditText>(R.id.form_amount_text).setText("3")
        save(product)
        returnTo(order, product)

        val labor = include(order, "Mão de obra")
        pick(labor, R.id.form_task_picker, "DialogTask", "T01")
        pick(labor, R.id.form_labor_picker, "DialogLabor", "Pedro Santos", search = "Pedro")
        pickNow(labor, R.id.form_startdate_picker)
        labor.findViewById<EditText>(R.id.form_amount_text).setText("1:30")
        assertTrue(labor.findViewById<EditText>(R.id.form_enddate_picker).text.isNotBlank())
        save(labor)
        returnTo(order, labor)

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
        save(tool)
        returnTo(order, tool)

        tapRow(order, R.id.inputs_list, seal, R.id.input)
        val deleted = startedFrom(order)
        shadowOf(deleted).clickMenuItem(R.id.menu_delete)
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        returnTo(order, deleted)
        val added = listOf("3UN PRD0001 - Rolamento 6205 2RS", "1.50H 000105 - Pedro Santos", "2H FER002 - Multímetro digital")
        assertTrue(inputs(order).toString(), inputs(order).containsAll(added) && seal !in inputs(order))

        shadowOf(order).clickMenuItem(R.id.menu_save)
        waitUntil { order.isFinishing }
        assertEquals("O.S. alterada e sincronizada com sucesso!", ShadowToast.getTextOfLatestToast())
        val sent = server.data().rows("inputso", "order", "000101", "plan", "000000").map { listOf(it["type"], it["task"], it["code"], num(it["amount"]), it["warehouse"]) }
        assertTrue(sent.toString(), sent.containsAll(listOf(listOf("P", "T02", "PRD0001", 3.0, "02"), listOf("M", "T01", "000105", 1.5, null), listOf("F", "T03", "FER002", 2.0, null))))
        assertTrue(sent.none { it[2] == "PRD0004" })

        // The sync that follows the save brings them back with the order.
        waitUntil(60) { !Synchronizer.isRunning }
        order = openOrder(home, "000101")
        assertTrue(inputs(order).toString(), inputs(order).containsAll(added) && seal !in inputs(order))
    }

    @Test
    fun occurrencesOfADoneLabourAreManagedAndSentWithTheOrder() {
        val home = loginAs("joao.silva@lorratia.com.br")
        val order = openOrder(home, "000103")
        tapRow(order, R.id.inputs_list, "1.50H 000101 - João da Silva", R.id.input)
        val labor = startedFrom(order)
        labor.findViewById<View>(R.id.button_occurrences).performClick()
        val list = startedFrom(labor)
        assertTrue(rows(list).containsAll(listOf("P03 - Superaquecimento", "C03 - Falta de lubrificação", "S03 - Lubrificação corretiva")))

        // A new one: the problem is required, and the problems offered leave out those excepted for the family.
        list.findViewById<View>(R.id.occurrence_fab).performClick()
        var manage = startedFrom(list)
        save(manage)
        assertEquals("Campo obrigatório", manage.findViewById<TextInputLayout>(R.id.problem_picker).error?.toString())
        pick(manage, R.id.problem_picker, "ProblemPicker", "Vibração excessiva") { assertTrue(it.toString(), "P03" in it && "P01" !in it) }
        pick(manage, R.id.cause_picker, "CausePicker", "Desalinhamento do eixo")
        save(manage)
        returnTo(list, manage)
        assertTrue(rows(list).containsAll(listOf("P02 - Vibração excessiva", "C02 - Desalinhamento do eixo")))

        // It is edited (a solution), and the one the input had is deleted.
        tapRow(list, R.id.occurrence_list, "P02 - Vibração excessiva", R.id.cardview_edit)
        manage = startedFrom(list)
        pick(manage, R.id.solution_picker, SolutionPicker::class.java.name, "Alinhamento a laser")
        save(manage)
        returnTo(list, manage)
        tapRow(list, R.id.occurrence_list, "P03 - Superaquecimento", R.id.cardview_edit)
        manage = startedFrom(list)
        shadowOf(manage).clickMenuItem(R.id.menu_delete)
        returnTo(list, manage)
        assertTrue(rows(list).toString(), "S02 - Alinhamento a laser" in rows(list) && "P03 - Superaquecimento" !in rows(list))

        save(list)
        returnTo(labor, list)
        save(labor)
        returnTo(order, labor)
        shadowOf(order).clickMenuItem(R.id.menu_save)
        waitUntil { order.isFinishing }
        val sent = server.data().find("inputso", "order", "000103", "plan", "000000", "type", "M", "code", "000101")!!["occurrences"] as List<*>
        assertEquals(sent.toString(), listOf(listOf("P02", "C02", "S02")), sent.map { (it as Map<*, *>).let { o -> listOf(o["problem"], o["cause"], o["solution"]) } })
    }

    // region helpers

    private fun num(value: Any?) = (value as Number?)?.toDouble()

    /** Scrolls home's order lists to the card of [code], unfolds it, opens the order and shows its Inputs tab. */
    private fun openOrder(home: MainActivity, code: String): OrderActivity {
        var card: View? = null
        waitUntil(message = { "no card of $code" }) {
            card = lists(home.window.decorView).filter { it.id == R.id.serviceItemsList }.flatMap(::rowViews).firstOrNull { code in texts(it) }
            card != null
        }
        card!!.findViewById<View>(R.id.folding_cell).performClick()
        waitUntil { card!!.findViewById<View>(R.id.order_info)?.isShown == true }
        card!!.findViewById<View>(R.id.order_info).performClick()
        val order = startedFrom(home) as OrderActivity
        order.findViewById<SmartTabLayout>(R.id.order_tabs).getTabAt(1).performClick()
        waitUntil { order.findViewById<View>(R.id.inputs_fab)?.isShown == true }
        return order
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The rows of [list], scrolled through as a user would. */
    private fun rowViews(list: RecyclerView) = (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { position ->
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun rows(screen: Activity, listId: Int = R.id.occurrence_list) = rowViews(screen.findViewById(listId)).flatMap(::texts)

    private fun inputs(order: OrderActivity) = rows(order, R.id.inputs_list)

    private fun tapRow(screen: Activity, listId: Int, text: String, viewId: Int) =
        (rowViews(screen.findViewById(listId)).firstOrNull { text in texts(it) } ?: throw AssertionError("no row $text"))
            .findViewById<View>(viewId).performClick()

    /** Taps the Inputs tab's add button and chooses [type]; returns the form opened. */
    private fun include(order: OrderActivity, type: String): FragmentActivity {
        order.findViewById<View>(R.id.inputs_fab).performClick()
        val types = (dialog() as AlertDialog).listView
        types.performItemClick(null, (0 until types.adapter.count).first { types.adapter.getItem(it) == type }, 0)
        return startedFrom(order)
    }

    private val requests = mutableMapOf<Activity, Intent>()

    /** Opens the screen [from] started for a result. */
    private fun startedFrom(from: Activity): FragmentActivity {
        var started: Intent? = null
        waitUntil(message = { "no screen opened" }) { shadowOf(from).nextStartedActivityForResult?.also { started = it.intent } != null }
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = launch(Class.forName(started!!.component!!.className) as Class<Activity>, started) as FragmentActivity
        requests[screen] = started!!
        return screen
    }

    /**
     * Hands the result of the finished [screen] to [from]; then, as on a device, the finished screen is
     * destroyed before the user opens another (AppTest destroys it only after the next one starts).
     */
    private fun returnTo(from: Activity, screen: Activity) {
        waitUntil { screen.isFinishing }
        shadowOf(from).receiveResult(requests.remove(screen)!!, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        waitUntil { true }
        @Suppress("UNCHECKED_CAST")
        val opened = AppTest::class.java.getDeclaredField("opened").apply { isAccessible = true }.get(this) as MutableList<ActivityController<*>>
        for (done in opened.filter { it.get().isFinishing }) {
            val state = (done.get() as LifecycleOwner).lifecycle.currentState
            if (state == Lifecycle.State.RESUMED) done.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) done.stop()
            done.destroy()
            opened.remove(done)
        }
    }

    /**
     * Taps the picker field [fieldId] (or the picker view's field), searches [search] if given, hands the
     * entries offered to [offered] and taps the one showing [text].
     */
    private fun pick(screen: FragmentActivity, fieldId: Int, tag: String, text: String, search: String? = null, offered: (List<String>) -> Unit = {}) {
        val field = screen.findViewById<View>(fieldId)
        (field.findViewById<View>(R.id.basePickerInput) ?: field).performClick()
        val picker = { screen.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment }
        waitUntil { picker()?.view != null }
        search?.let { picker()!!.requireView().findViewById<EditText>(R.id.search_view).setText(it) }
        var item: View? = null
        waitUntil(message = { "no $text in the picker $tag" }) {
            val list = picker()?.view?.findViewById<RecyclerView>(R.id.list)
            item = list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { row -> texts(row).any { t -> text in t } } }
            item != null
        }
        offered(texts(picker()!!.requireView()))
        item!!.performClick()
        waitUntil { picker() == null }
    }

    /** Opens the date picker of [fieldId] and accepts the day and the time it offers (now). */
    private fun pickNow(screen: FragmentActivity, fieldId: Int) {
        screen.findViewById<View>(fieldId).performClick()
        for (type in listOf(DatePickerDialog::class.java, TimePickerDialog::class.java)) {
            var ok: View? = null
            waitUntil { screen.supportFragmentManager.fragments.firstOrNull(type::isInstance)?.view?.findViewById<View>(PickerR.id.mdtp_ok)?.also { ok = it } != null }
            ok!!.performClick()
        }
        waitUntil { screen.supportFragmentManager.fragments.none { it is TimePickerDialog } }
    }

    private fun save(screen: Activity) {
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        waitUntil { true }
    }

    // endregion
}
