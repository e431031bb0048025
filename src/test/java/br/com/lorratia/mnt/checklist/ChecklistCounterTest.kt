/*
 * Exercises an order's checklist tab and the equipment counter readings through Robolectric-driven
 * screens, then checks what reaches the test server and Realm. The checklist tests add steps with
 * the floating button and pick the task and step in dialogs. They mark a step done, fill the
 * answers screen that saving then opens, and save the order, which sends it to the server. The
 * counter tests choose equipment by picker or by a simulated barcode result, refuse future reading
 * times, and survive a stopped server before a sync brings the readings into Realm. The last test
 * calls CounterFieldsValidator and OrderCounterValidator directly, with Recorder writing each view
 * call down as text, in call order.
 */
package br.com.lorratia.mnt.checklist

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.CounterHolder
import br.com.lorratia.mnt.business.model.holder.EquipmentHolder
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidator
import br.com.lorratia.mnt.ui.helpers.counters.CounterFieldsValidatorView
import br.com.lorratia.mnt.ui.helpers.counters.OrderCounterValidator
import br.com.lorratia.mnt.ui.main.MainActivity
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The order checklist and its answers, and the equipment counter readings. */
class ChecklistCounterTest : AppTest() {

    @Test
    fun aStepDoneWithItsAnswersIsSavedWithTheOrder() {
        val screen = openOrder(loginAs(USER), "000102")
        // Index 2 is the checklist tab, the third after information and inputs.
        screen.viewPager.currentItem = 2
        idle()
        // The rows alternate a task header, "number - name", with the steps under it, "code -
        // name".
        assertEquals(listOf("1 - Inspeção de vedação e vibração", "ETP001 - Verificar vibração e ruído",
            "2 - Troca de rolamentos", "ETP002 - Inspeção de vazamentos"), rows(screen))

        // A new step goes under its task.
        screen.findViewById<View>(R.id.checklist_fab).performClick()
        val added = next()
        pick(added, R.id.form_task_picker, "DialogTask", "Inspeção de vedação")
        pick(added, R.id.form_step_picker, "DialogPicker", "Limpeza geral")
        leave(added, R.id.menu_save)
        // The new step is placed under task 1, after that task's existing steps and before task 2.
        assertEquals(listOf("1 - Inspeção de vedação e vibração", "ETP001 - Verificar vibração e ruído",
            "ETP003 - Limpeza geral do equipamento", "2 - Troca de rolamentos", "ETP002 - Inspeção de vazamentos"), rows(screen))

        // Marked done, the step asks for its answers; none at all is refused.
        row(screen, "ETP001").performClick()
        val form = next()
        // Checking done fills the worker field with the logged-in user, as the next assertion
        // reads.
        form.findViewById<View>(R.id.form_isdone_checkbox).performClick()
        assertEquals("000101 - JOÃO DA SILVA", form.findViewById<EditText>(R.id.form_worker_picker).text.toString())
        // Saving a done step does not close the form; it opens the answers screen, which next()
        // returns.
        shadowOf(form).clickMenuItem(R.id.menu_save)
        val answers = next()
        shadowOf(answers).clickMenuItem(R.id.menu_save)
        assertEquals("É preciso informar pelo menos uma resposta", ShadowToast.getTextOfLatestToast())
        // The children of answers_layout in display order; indexes 0 to 4 match answer codes 001
        // to 005 in the server check at the end.
        val questions = answers.findViewById<ViewGroup>(R.id.answers_layout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        questions[0].findViewById<CheckBox>(R.id.option).performClick()
        questions[1].findViewById<EditText>(R.id.field).setText("72")
        questions[2].findViewById<EditText>(R.id.field).setText("Rolamento com folga")
        // A date answer is stored as day/month/year, so 10 May 2024 reaches the server as
        // "10/05/2024".
        pickDate(answers, questions[3].findViewById(R.id.field), Calendar.getInstance().apply { set(2024, Calendar.MAY, 10) })
        // Spinner position 2 is what reaches the server as "false" for answer 005.
        questions[4].findViewById<Spinner>(R.id.options).setSelection(2)
        leave(answers, R.id.menu_save)
        // Saving the answers also finishes the step form that opened them.
        assertTrue(form.isFinishing)
        idle()
        // A done row gets a second text, the worker's name, after its step.
        assertEquals(listOf("ETP001 - Verificar vibração e ruído", "JOÃO DA SILVA"), texts(row(screen, "ETP001")))

        shadowOf(screen).clickMenuItem(R.id.menu_save)
        // Saving the order sends it to the server; the screen closes only when the send finished.
        waitUntil(30) { screen.isFinishing }
        assertTrue(ShadowToast.showedToast("O.S. alterada e sincronizada com sucesso!"))
        val steps = server.data().rows("checkso", "order", "000102")
        // Formatted as task/code/user, so steps not marked done show an empty user: ETP002 and the
        // added ETP003.
        assertEquals(listOf("1/ETP001/000101", "2/ETP002/", "1/ETP003/"), steps.map { "${it["task"]}/${it["code"]}/${it["user"]}" })
        // The answers are filtered by order, task and step, so only ETP001's five answers are
        // read.
        val saved = server.data().rows("answer", "order", "000102", "task", "1", "checklist", "ETP001")
        assertEquals(listOf("001=true", "002=72", "003=Rolamento com folga", "004=10/05/2024", "005=false"), saved.map { "${it["code"]}=${it["value"]}" })
    }

    @Test
    fun aStepNeedsTaskAndStepOnceAndAnExclusiveStepOneAnswer() {
        val screen = openOrder(loginAs(USER), "000101")
        screen.viewPager.currentItem = 2
        idle()
        screen.findViewById<View>(R.id.checklist_fab).performClick()
        val form = next()
        shadowOf(form).clickMenuItem(R.id.menu_save)
        // One save with nothing picked sets both field errors at once.
        assertEquals(listOf("É necessário informar a tarefa", "É necessário informar a etapa"),
            listOf(R.id.form_task_picker_layout, R.id.form_step_picker_layout).map { form.findViewById<TextInputLayout>(it).error.toString() })

        // The order has step ETP001 under task T03 already.
        pick(form, R.id.form_task_picker, "DialogTask", "Testes e liberação")
        pick(form, R.id.form_step_picker, "DialogPicker", "Verificar vibração")
        leave(form, R.id.menu_save)
        assertEquals("Esta etapa já foi definida. [Tarefa: Testes e liberação do equipamento, Item: Verificar vibração e ruído]",
            texts(dialog()!!).first())
        // Confirming the duplicate warning leaves the list unchanged: the step is not added twice.
        confirm()
        assertEquals(listOf("T03 - Testes e liberação do equipamento", "ETP001 - Verificar vibração e ruído"), rows(screen))

        // The form opens again; ETP002 takes exactly one answer.
        val again = next()
        pick(again, R.id.form_task_picker, "DialogTask", "Desmontagem")
        pick(again, R.id.form_step_picker, "DialogPicker", "Inspeção de vazamentos")
        again.findViewById<View>(R.id.form_isdone_checkbox).performClick()
        shadowOf(again).clickMenuItem(R.id.menu_save)
        val answers = next()
        val questions = answers.findViewById<ViewGroup>(R.id.answers_layout).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        questions[0].findViewById<CheckBox>(R.id.option).performClick()
        // The checkbox plus a typed value make two answers, which an exclusive step refuses.
        questions[1].findViewById<EditText>(R.id.field).setText("6")
        shadowOf(answers).clickMenuItem(R.id.menu_save)
        assertEquals("Opção exclusiva: É preciso informar exatamente uma resposta", ShadowToast.getTextOfLatestToast())
        // Emptying the field leaves only the checkbox, one answer, so the save goes through.
        questions[1].findViewById<EditText>(R.id.field).setText("")
        leave(answers, R.id.menu_save)
        assertTrue(again.isFinishing)
        idle()
        // T01 is a new header after T03, and the done ETP002 shows the logged-in worker's name.
        assertEquals(listOf("T03 - Testes e liberação do equipamento", "ETP001 - Verificar vibração e ruído",
            "T01 - Desmontagem e diagnóstico", "ETP002 - Inspeção de vazamentos", "JOÃO DA SILVA"), rows(screen))

        // A step without answers done by another worker keeps that worker when opened and saved again.
        screen.findViewById<View>(R.id.checklist_fab).performClick()
        val cleaning = next()
        pick(cleaning, R.id.form_task_picker, "DialogTask", "Desmontagem")
        pick(cleaning, R.id.form_step_picker, "DialogPicker", "Limpeza geral")
        cleaning.findViewById<View>(R.id.form_isdone_checkbox).performClick()
        pick(cleaning, R.id.form_worker_picker, "DialogWorker", "Maria Souza")
        leave(cleaning, R.id.menu_save)
        row(screen, "ETP003").performClick()
        // The reopened form is saved unchanged; the row still names Maria Souza, not the logged-in
        // user.
        leave(next(), R.id.menu_save)
        idle()
        assertEquals(listOf("ETP003 - Limpeza geral do equipamento", "Maria Souza"), texts(row(screen, "ETP003")))
    }

    @Test
    fun aReadingTakenByPickerOrBarcodeReachesTheEquipment() {
        val home = loginAs(USER)
        val form = countersForm(home)
        pick(form, R.id.form_equipment_picker, "DialogEquipment", "BOMB-001")
        // Positions 3 and 4 of the form's texts hold the chosen equipment and its first counter's
        // name.
        assertEquals(listOf("BOMB-001 - Bomba Centrífuga de Recalque 50 cv", "Horímetro"), texts(form).drop(3).take(2))
        form.findViewById<EditText>(R.id.first_counter_value).setText("12600")
        form.findViewById<View>(R.id.button_save).performClick()
        waitUntil { form.isFinishing }
        assertEquals("Contador enviado com sucesso!", ShadowToast.getTextOfLatestToast())
        // The server holds exactly one reading for BOMB-001, the value just typed.
        assertEquals(listOf(12600), serverCounters("BOMB-001").map { (it["value"] as Number).toInt() })

        // By barcode: unknown codes and equipment without counters are refused.
        val scanned = countersForm(home)
        scan(scanned, "7890000000000")
        assertEquals("Equipamento não encontrado : 7890000000000", ShadowToast.getTextOfLatestToast())
        // This code is known, but its equipment has no counter, so the form keeps no equipment
        // from it.
        scan(scanned, "7891000000035")
        assertEquals("Este equipamento não possui contador.", ShadowToast.getTextOfLatestToast())
        scan(scanned, "7891000000028")
        assertEquals(listOf("COMP-002 - Compressor de Ar Parafuso 37 kW", "Horímetro"), texts(scanned).drop(3).take(2))
        // Backing out of the reader keeps the equipment.
        scan(scanned, null)
        assertEquals(listOf("COMP-002 - Compressor de Ar Parafuso 37 kW", "Horímetro"), texts(scanned).drop(3).take(2))

        // A reading time in the future is refused; yesterday's is taken.
        val reading = scanned.findViewById<EditText>(R.id.first_counter_reading)
        val now = reading.text.toString()
        pickDate(scanned, reading, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }, 10, 30)
        assertEquals("A data não pode ser posterior ao momento atual.", ShadowToast.getTextOfLatestToast())
        // The refused time leaves the field's earlier text untouched.
        assertEquals(now, reading.text.toString())
        val yesterday = yesterday()
        pickDate(scanned, reading, yesterday, 10, 30)
        // The field shows day/month/year; the server receives year, month and day joined, as the
        // check at the end of the test shows.
        assertEquals(String.format("%td/%<tm/%<tY 10:30", yesterday), reading.text.toString())
        scanned.findViewById<EditText>(R.id.first_counter_value).setText("8300")
        // COMP-002 has two counters, so a second value field is filled too.
        scanned.findViewById<EditText>(R.id.second_counter_value).setText("5400")

        // With the server down the form stays, with the error; sent again it goes.
        server.stop()
        scanned.findViewById<View>(R.id.button_save).performClick()
        waitUntil { (dialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "OK" }
        assertEquals("Atenção", texts(dialog()!!).first())
        // The error leaves the form open with its values, so pressing save again resends them.
        confirm()
        // restart() returns the running server, which replaces the field so later server.data()
        // calls read it.
        server = server.restart()
        scanned.findViewById<View>(R.id.button_save).performClick()
        waitUntil { scanned.isFinishing }
        assertEquals("Contadores enviados com sucesso!", ShadowToast.getTextOfLatestToast())
        val (first, second) = serverCounters("COMP-002")
        // The first reading's time is the one picked, yesterday at 10:30, in server form.
        assertEquals("8300 ${String.format("%tY%<tm%<td 10:30", yesterday)} 5400", "${first["value"]} ${first["datetime"]} ${second["value"]}")

        synchronize(home)
        // After the sync, the equipment's counters in Realm hold the values just sent, in counter
        // order.
        Realm.getDefaultInstance().use { realm ->
            val counters = realm.where(Equipment::class.java).equalTo("code", "COMP-002").findFirst()!!.counters
            assertEquals(listOf(8300, 5400), counters.map { it.value })
        }
    }

    /** Readings lower than the counter's are refused, for each counter the equipment has. */
    @Test
    fun counterReadingsAreCheckedAgainstTheEquipmentsCounters() {
        val shown = mutableListOf<String>()
        val validator = CounterFieldsValidator().apply { view = Recorder(shown) }
        // Two counters, 8150 and 5320, so both counter fields are asked for.
        val two = EquipmentHolder("COMP-002", "Compressor", listOf(CounterHolder(8150, "20240101 08:00"), CounterHolder(5320, "20240101 08:00")), hasImage = false)
        val one = EquipmentHolder("BOMB-001", "Bomba", listOf(CounterHolder(12450, "20240101 08:00")), hasImage = false)
        validator.handleEquipmentChange(two)
        // Nothing typed yet counts as not invalid.
        assertEquals(false, validator.invalidateCounters(two))
        validator.onFirstCounterValueChange(8149)
        validator.onSecondCounterValueChange(5320)
        // 8149 is below 8150, so it is invalid; 5320 equals its counter and is taken as valid. The
        // recheck repeats the first counter's error.
        assertEquals(true, validator.invalidateCounters(two))
        assertEquals(listOf("show 8150", "show 5320", "invalid first 8150", "valid second", "invalid first 8150"), shown)

        // Another equipment starts from its own counters; the second is no longer asked for.
        shown.clear()
        validator.handleEquipmentChange(one)
        validator.onFirstCounterValueChange(12449)
        validator.onFirstCounterValueChange(12500)
        assertEquals(false, validator.invalidateCounters(one))
        assertEquals(listOf(12500, null), listOf(validator.firstCounterValue, validator.secondCounterValue))
        // Switching to one counter hides the second field and forgets its value; 12449 fails
        // against 12450 while 12500 passes.
        assertEquals(listOf("show 12450", "hide second", "invalid first 12450", "valid first"), shown)

        // An order's readings start empty at the same moment; an equipment without counters has none.
        val readings = OrderCounterValidator()
        readings.handleEquipmentChange(two)
        readings.onSecondCounterValueChange(5400)
        // The untouched first reading defaults to 0, and both readings share one date and time.
        assertEquals(listOf(0, 5400), listOf(readings.firstCounter!!.value, readings.secondCounter!!.value))
        assertEquals(readings.firstCounter!!.date + readings.firstCounter!!.time, readings.secondCounter!!.date + readings.secondCounter!!.time)
        readings.handleEquipmentChange(one)
        assertNull(readings.secondCounter)
        // An equipment with an empty counter list leaves both readings null.
        readings.handleEquipmentChange(EquipmentHolder("ESTEIRA-03", "Esteira", listOf(), hasImage = false))
        assertEquals(listOf(null, null), listOf(readings.firstCounter, readings.secondCounter))
    }

    /**
     * Each view call is written down as short text, so the assertions check both which calls were
     * made and their order. The show methods for both counters write the same text, so only their
     * order tells them apart.
     */
    private class Recorder(val shown: MutableList<String>) : CounterFieldsValidatorView {
        override fun showFirstCounter(counter: CounterHolder) { shown += "show ${counter.value}" }
        override fun hideFirstCounter() { shown += "hide first" }
        override fun showSecondCounter(counter: CounterHolder) { shown += "show ${counter.value}" }
        override fun hideSecondCounter() { shown += "hide second" }
        override fun hideBothCounters() { shown += "hide both" }
        override fun showInvalidValueForFirstCounter(actualValue: Int) { shown += "invalid first $actualValue" }
        override fun showInvalidValueForSecondCounter(actualValue: Int) { shown += "invalid second $actualValue" }
        override fun showFirstCounterAsValid() { shown += "valid first" }
        override fun showSecondCounterAsValid() { shown += "valid second" }
    }

    /** Taps "Apontar contador" in the drawer of [home]; returns the counter form. */
    private fun countersForm(home: MainActivity): Activity {
        drawer(home, R.id.add_counter)
        return next()
    }

    /** Taps the barcode button of [form] and hands it [code] as the scanner's result; with none, the user backs out. */
    private fun scan(form: Activity, code: String?) {
        form.findViewById<View>(R.id.equipmentBarcode).performClick()
        val started = shadowOf(form).nextStartedActivityForResult
        // The reader must be started with request code 150; the result below goes back under the
        // same intent.
        assertEquals(listOf(BarcodeReadActivity::class.java.name, 150), listOf(started.intent.component!!.className, started.requestCode))
        // A RESULT_OK result carries the code in the "value" extra, which is where the form reads
        // the scan.
        if (code == null) shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        else shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("value", code))
    }

    /** The texts of the checklist tab's rows on the order [screen]. */
    private fun rows(screen: Activity): List<String> {
        idle()
        // Flattens the texts of each row, so a done row adds its worker's name as an extra entry
        // after its step.
        return items(screen.findViewById(R.id.checklist)).flatMap { texts(it) }
    }

    /**
     * The first row with any text starting with the step code; first throws if no row matches.
     */
    private fun row(screen: Activity, step: String) = items(screen.findViewById(R.id.checklist)).first { texts(it).any { t -> t.startsWith(step) } }

}
