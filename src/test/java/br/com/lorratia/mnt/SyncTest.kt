/*
 * Drives synchronization end to end against the test server and checks what Realm and the screens
 * hold afterwards. The first test logs in and lets the automatic sync finish. It then changes the
 * server's data, syncs again from the drawer, and finally stops the server to get the error
 * dialog. The second test makes offline changes that the server refuses, and checks that the sync
 * stops before anything is downloaded. The third applies ReturnEntities straight through
 * SyncContext.persistChanges to check update and delete by key. Changes to server.data() are made
 * inside synchronized blocks on that same object, because the server reads it while the app syncs.
 */
package br.com.lorratia.mnt

import br.com.lorratia.mnt.sync.model.Checklist
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.sync.synchronizer.SyncContext
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import br.com.lorratia.mnt.sync.synchronizer.entities.ReturnEntities
import br.com.lorratia.mnt.sync.synchronizer.entities.SyncEntities
import br.com.lorratia.mnt.sync.wendy.tasks.request.RequestRemovePendingTask
import br.com.lorratia.mnt.ui.main.MainActivity
import io.realm.Realm
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Synchronize: orders and requests go up, then the tables the user may see come down into Realm. */
class SyncTest : AppTest() {

    /**
     * A getter, not a stored value: each read asks Realm for the default instance again, so a
     * query made after the app's sync sees the data that sync committed.
     */
    private val realm get() = Realm.getDefaultInstance()

    /**
     * Sorting makes the assertions independent of storage order, so they compare only which orders
     * exist.
     */
    private fun orderCodes() = realm.where(ServiceOrder::class.java).findAll().map { it.code }.sorted()

    /**
     * Null when no dialog is open; callers that expect a dialog use !! so a missing one fails the
     * test at once.
     */
    private fun shown() = dialog()?.let { texts(it) }

    /** A new order on the server, made from one it has, due at the end of that one's day (so it heads the list). */
    private fun serverAddsOrder(code: String, from: String) = synchronized(server.data()) {
        // Only the copy below is added; the row named by from stays as it was, because
        // LinkedHashMap copies the map before the changes.
        val orders = server.data().table("serviceorder")
        orders += LinkedHashMap(orders.first { it["code"] == from }).apply {
            put("code", code)
            // Keeps the first 8 characters as the day and sets the time to the end of it: a source
            // value "20240510 14:00" becomes "20240510 23:00".
            put("endDateTime", get("endDateTime").toString().take(8) + " 23:00")
        }
    }

    @Test
    fun afterLoginTheSyncBringsTheDataAndTheDrawerSyncFollowsTheServer() {
        enter(loginScreen(), USER)
        // The login screen has started the next activity, so the MainActivity that next() returns
        // is the one the sync runs under.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The server holds its answers while the progress the app shows is read.
        val home = synchronized(server.data()) {
            (next() as MainActivity).also { waitUntil { shown() == listOf("Sincronização", "Sincronizando equipamentos…") } }
        }
        // Waits for the whole first sync to finish before anything is counted.
        waitUntil(60) { !Synchronizer.isRunning }
        assertEquals("Dados sincronizados com sucesso!", ShadowToast.getTextOfLatestToast())
        // Every table of the server arrives whole (this user may see all of them).
        for ((name, mapper) in SyncEntities.map) {
            // The table name is the assertion message, so a failed count names the table that
            // differs.
            assertEquals(name, server.data().rows(name).size.toLong(), realm.where(mapper.realmClass).count())
        }
        assertEquals(listOf("000101", "000102", "000103", "000104", "000105"), orderCodes())
        waitUntil { texts(home).containsAll(listOf("000101", "Bomba Centrífuga de Recalque 50 cv")) }

        // The server adds one order and drops another; everything else is sent again and replaces what the app has.
        val inputs = realm.where(Input::class.java).count()
        // Counted before the second sync: equal counts afterwards show that rows sent again
        // replace the local ones instead of adding copies.
        val checklists = realm.where(Checklist::class.java).count()
        serverAddsOrder("000106", from = "000105")
        // A server row marked _deleted reaches the app as a removal, which is why 000102 is
        // missing from the codes below.
        synchronized(server.data()) { server.data().find("serviceorder", "code", "000102")["_deleted"] = true }
        synchronize(home)
        assertEquals(listOf("000101", "000103", "000104", "000105", "000106"), orderCodes())
        assertEquals(listOf(inputs, checklists), listOf(realm.where(Input::class.java).count(), realm.where(Checklist::class.java).count()))
        // The home list follows Realm: the new order appears and the deleted one leaves without
        // reopening the screen.
        waitUntil { texts(home).contains("000106") && !texts(home).contains("000102") }

        drawer(home, R.id.service_request)
        waitUntil { texts(home).containsAll(listOf("000009", "000010", "000011", "000012")) }

        server.stop()
        // With the server stopped, this sync fails to connect.
        synchronize(home)
        assertEquals("Erro na sincronização", shown()!![0])
        assertTrue(shown()!![1].startsWith("Failed to connect"))
        // The failed sync leaves the local orders exactly as the previous sync left them.
        assertEquals(listOf("000101", "000103", "000104", "000105", "000106"), orderCodes())
    }

    @Test
    fun anUploadTheServerRefusesStopsTheSyncBeforeTheDownload() {
        val home = loginAs(USER)
        // Offline the user cancelled order 000101, which the server has finished meanwhile.
        realm.executeTransaction {
            it.where(ServiceOrder::class.java).equalTo("code", "000101").findFirst()!!.apply {
                localState = "C"
                cancellationReason = "Equipamento desativado"
                // With localState "C" and isLocal true, the cancellation is pending upload, so the
                // next sync sends it and meets the server's finished state.
                isLocal = true
            }
        }
        synchronized(server.data()) { server.data().find("serviceorder", "code", "000101").putAll(mapOf("_state" to "F", "_deleted" to true)) }
        serverAddsOrder("000106", from = "000105")
        synchronize(home)
        assertEquals("A O.S. 000101 foi finalizada no servidor. Deseja descartar as alterações locais ou mantê-la?", shown()!![1])
        confirm(android.R.id.button2)
        // After button2, 000101 is gone and 000106, added on the server, never arrives: the
        // conflict ended the sync before the download.
        waitUntil { orderCodes() == listOf("000102", "000103", "000104", "000105") }

        // Offline the user deleted request 000010, which the server has distributed meanwhile.
        val request = realm.where(ServiceRequest::class.java).equalTo("serviceRequest", "000010").findFirst()!!
        realm.executeTransaction {
            request.isAwaitingDeleteSync = true
            // isAwaitingDeleteSync together with situation "R" stands for a removal made offline.
            request.situation = "R"
        }
        synchronized(server.data()) { server.data().find("request", "serviceRequest", "000010")["situation"] = "D" }
        // The task names the request by localId; the next sync runs it, and the server refuses
        // because the request is no longer at situation "A".
        RequestRemovePendingTask(request.localId).schedule()
        synchronize(home)
        assertEquals(listOf("Erro na sincronização", "Somente solicitações em análise podem ser excluídas.", "OK"), shown())
        // Still without 000106, so the refused removal also stopped the sync before the download.
        assertEquals(listOf("000102", "000103", "000104", "000105"), orderCodes())
    }

    @Test
    fun eachTableIsUpdatedAndDeletedByItsKey() {
        // Applies one batch as a sync would: it wraps the table name, action and JSON rows in
        // ReturnEntities and persists them inside a Realm transaction, forwarding firstSync.
        fun sync(name: String, action: String, rows: String, firstSync: Boolean = false) = realm.executeTransaction {
            val mapper: ProtheusEntityMapper<*> = SyncEntities.map.getValue(name)
            SyncContext(ReturnEntities(name, action, JSONArray(rows)), it, mapper, firstSync).persistChanges()
        }
        // Two rows with the same code but different plans both stay, since the order's key joins
        // code and plan, as the delete below shows.
        sync("serviceorder", "update", """[{"code": "000101", "plan": "000000"}, {"code": "000101", "plan": "000001"}]""", firstSync = true)
        realm.executeTransaction { it.where(ServiceOrder::class.java).equalTo("plan", "000000").findFirst()!!.bookmark = true }
        // The update finds the row by code and plan and merges into it: description lands in
        // observation, and the local bookmark set above survives.
        sync("serviceorder", "update", """[{"code": "000101", "plan": "000000", "description": "Trocar o selo"}]""")
        // A delete names keys in the form code+plan; here only the plan 000001 row goes, so
        // single() below finds exactly one order.
        sync("serviceorder", "delete", """["000101+000001"]""")
        val order = realm.where(ServiceOrder::class.java).findAll().single()
        assertEquals(listOf("000000", "Trocar o selo", true), listOf(order.plan, order.observation, order.bookmark))

        // A request sent again keeps the local id its pending tasks name.
        val request = """[{"serviceRequest": "000010", "situation": "A", "description": "Bateria descarregando"}]"""
        sync("request", "update", request)
        val localId = realm.where(ServiceRequest::class.java).findFirst()!!.localId
        // Only the situation changes from A to D; the same key updates the stored request instead
        // of making a second one.
        sync("request", "update", request.replace("\"A\"", "\"D\""))
        val stored = realm.where(ServiceRequest::class.java).findAll().single()
        assertEquals(listOf(localId, "D"), listOf(stored.localId, stored.situation))

        // On a first sync a delete empties the table, whatever it names.
        sync("serviceorder", "delete", "[]", firstSync = true)
        assertEquals(0L, realm.where(ServiceOrder::class.java).count())
    }
}
