package br.com.lorratia.mnt

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import br.com.lorratia.mnt.ui.fragment.picker.BranchPickerDialogFragment
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Log in (J2), reopen a kept session (J1), change branch and log out (J28), from the launcher. */
class LoginTest : AppTest() {

    private fun header(home: MainActivity) = texts(home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0))

    private fun loginScreen(): LoginActivity {
        launch(SplashScreenActivity::class.java)
        return next() as LoginActivity
    }

    /** Waits for the error alert, checks it stays on [screen] and taps OK; returns the alert's texts. */
    private fun errorShown(screen: LoginActivity): List<String> {
        waitUntil { dialog() is AlertDialog }
        val alert = dialog() as AlertDialog
        val shown = texts(alert.window!!.decorView)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        assertFalse(screen.isFinishing)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return shown
    }

    /** Taps the row of branch [name] in the branch picker the login shows on [screen]. */
    private fun pickBranch(screen: LoginActivity, name: String) {
        var list: RecyclerView? = null
        waitUntil(message = { "no branch picker" }) {
            val picker = screen.supportFragmentManager.fragments.filterIsInstance<BranchPickerDialogFragment>().firstOrNull()
            list = picker?.view?.findViewById(R.id.list)
            (list?.adapter?.itemCount ?: 0) > 0
        }
        list!!.run {
            measure(0, 0)
            layout(0, 0, 1080, 1920)
            (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(name) }.performClick()
        }
    }

    /** Taps drawer [item] and confirms with "Sim". */
    private fun confirmMenu(home: MainActivity, item: Int) {
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        waitUntil { dialog() is AlertDialog }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aNewUserLogsInOnceTheFormAndThePasswordAreRight() {
        val screen = loginScreen()
        enter(screen, "")
        assertEquals("Informe o usuário", screen.findViewById<EditText>(R.id.user).error)

        enter(screen, "joao.silva@lorratia.com.br", "Mnt@2023")
        assertEquals(listOf("Erro", "Usuário ou senha inválidos.", "OK"), errorShown(screen))

        enter(screen, "joao.silva@lorratia.com.br")
        assertEquals(listOf("joao.silva@lorratia.com.br", "João da Silva - São Paulo - SP - MEC001"), header(home()))
    }

    @Test
    fun aUserOutsideThePortalLogsInWithTheAliasReadFromItsQrCode() {
        val screen = loginScreen()
        enter(screen, "carlos.pereira")
        assertTrue(errorShown(screen)[1].startsWith("Usuário não encontrado!"))

        screen.findViewById<View>(R.id.mingleQrCode).performClick()
        val scanner = next() as BarcodeReadActivity
        scanner.handleResult(Result("lorratia", null, null, BarcodeFormat.QR_CODE))
        shadowOf(screen).receiveResult(scanner.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("lorratia", screen.findViewById<EditText>(R.id.nickNameMingle).text.toString())

        enter(screen, "carlos.pereira")
        assertEquals("Carlos Pereira - São Paulo - SP - MEC001", header(home())[1])
    }

    @Test
    fun onlyAKeptSessionReopensHomeWithoutLogin() {
        loginAs("joao.silva@lorratia.com.br")
        val screen = loginScreen()
        enter(screen, "joao.silva@lorratia.com.br", keepConnection = true)
        home()

        launch(SplashScreenActivity::class.java)
        assertEquals("João da Silva - São Paulo - SP - MEC001", header(home())[1])
    }

    @Test
    fun changingBranchLogsInAgainAndLoggingOutClearsTheDevice() {
        val screen = loginScreen()
        enter(screen, "maria.souza@lorratia.com.br")
        pickBranch(screen, "Matriz - São Paulo")
        val first = home()
        assertEquals("Maria Souza - São Paulo - SP - ELE001", header(first)[1])

        confirmMenu(first, R.id.change_branch)
        pickBranch(next() as LoginActivity, "Filial - Campinas")
        val second = home()
        assertEquals("Maria Souza - Campinas - SP - ELE001", header(second)[1])
        assertTrue(Realm.getDefaultInstance().where(ServiceOrder::class.java).count() > 0)

        val maria = server.data().user("maria.souza@lorratia.com.br")
        assertEquals("5f3c9a1e2b7d4068", maria["_device"])

        confirmMenu(second, R.id.disconnect)
        val login = next() as LoginActivity
        waitUntil(message = { "device not removed at the portal" }) { maria["_device"] == null }
        assertNull(SessionService.currentUser())
        assertEquals(0L, Realm.getDefaultInstance().where(ServiceOrder::class.java).count())
        assertNull(AppPreferences.shared().accessToken)

        login.findViewById<View>(R.id.demoButton).performClick()
        assertEquals("Usuário Demonstração - São Paulo - SP - MEC001", header(home())[1])
        assertTrue(AppPreferences.shared().isDemo)
    }
}
