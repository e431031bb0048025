/*
 * Logs users in through the launcher helpers it inherits and checks what home then offers: the
 * titles in the side drawer, the fragment filling the content frame, and what the entry sync
 * stored in Realm. menu reads every drawer item's title in menu order, so comparing take(n) checks
 * which modules lead the menu and ignores the items after them. screen returns whichever fragment
 * currently fills the content frame.
 */
package br.com.lorratia.mnt

import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.model.service.request.ServiceRequest
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.orders.OrdersScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsScreenFragment
import com.google.android.material.navigation.NavigationView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home: the drawer offers the modules the user's permissions allow, and the branch's validity picks the screen. */
class HomeTest : AppTest() {

    private fun menu(home: MainActivity) = home.findViewById<NavigationView>(R.id.navigationView).menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    private fun screen(home: MainActivity) = home.supportFragmentManager.findFragmentById(R.id.contentFrame)

    @Test
    fun theDrawerOffersOnlyTheModulesTheUserMayUse() {
        val all = loginAs(USER)
        assertEquals(listOf("Ordens de serviço", "Solicitações de serviço", "Apontar contador", "Sincronizar"), menu(all).take(4))
        assertTrue(screen(all) is OrdersScreenFragment)

        // pedro.santos may work on orders only: no requests, no counters, and no request data is fetched.
        val ordersOnly = loginAs("pedro.santos@lorratia.com.br")
        assertEquals(listOf("Ordens de serviço", "Sincronizar"), menu(ordersOnly).take(2))
        assertTrue(screen(ordersOnly) is OrdersScreenFragment)
        val realm = Realm.getDefaultInstance()
        // loginAs returns only after home() saw the entry sync stop, so these counts are taken
        // once this login's sync has written.
        assertEquals(5L, realm.where(ServiceOrder::class.java).count())
        assertEquals(0L, realm.where(ServiceRequest::class.java).count())
    }

    @Test
    fun aBranchNotValidForOrdersSaysSoAndOpensTheRequests() {
        val home = loginAs("ana.lima@lorratia.com.br")
        // The texts come from the dialog's view tree in layout order: title, message, then the
        // "Detalhes" and "OK" buttons.
        assertEquals(listOf("Erro", "A versão do servidor não permite trabalhar com ordens de serviço.", "Detalhes", "OK"), texts(dialog()!!))
        confirm()
        // confirm taps and idles, but the frame is checked only once the alert is gone and no
        // longer reported by dialog().
        waitUntil { dialog() == null }
        assertTrue(screen(home) is RequestsScreenFragment)
    }
}
