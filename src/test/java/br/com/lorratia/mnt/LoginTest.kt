/*
 * Drives the login paths from the launcher as a user would: form checks and a failed login, the
 * alias read by the QR scanner, reopening a kept session, changing branch, logging out and
 * entering the demo. header reads the texts of the drawer's header: the login first, then the
 * user's description line. errorShown reads the alert before tapping OK, since dialog() returns
 * nothing once the alert closes.
 */
package br.com.lorratia.mnt

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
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
import org.robolectric.Shadows.shadowOf

/** The start from the launcher (splash, then the login screen), log in, reopen a kept session, change branch and log out, from the launcher. */
class LoginTest : AppTest() {

    private fun header(home: MainActivity) = texts(home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0))

    /** Waits for the error alert, checks it stays on [screen] and taps OK; returns the alert's texts. */
    private fun errorShown(screen: LoginActivity): List<String> {
        waitUntil { dialog() is AlertDialog }
        val shown = texts(dialog()!!)
        // peek leaves the queue untouched (next() consumes from it); null here means the failed
        // login started no screen.
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertFalse(screen.isFinishing)
        confirm()
        return shown
    }

    @Test
    fun aNewUserLogsInOnceTheFormAndThePasswordAreRight() {
        val screen = loginScreen()
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("Usuário", "Senha", "Manter conectado", "Entrar")))
        // An empty login with the default password makes the screen set an error on the user field
        // instead of sending the form.
        enter(screen, "")
        assertEquals("Informe o usuário", screen.findViewById<EditText>(R.id.user).error)

        enter(screen, USER, "Mnt@2023")
        assertEquals(listOf("Erro", "Usuário ou senha inválidos.", "OK"), errorShown(screen))

        enter(screen, USER)
        // home() opens the screen the successful enter started and waits for its entry sync before
        // the header is read.
        assertEquals(listOf(USER, "João da Silva - São Paulo - SP - MEC001"), header(home()))
    }

    @Test
    fun aUserOutsideThePortalLogsInWithTheAliasReadFromItsQrCode() {
        val screen = loginScreen()
        enter(screen, "carlos.pereira")
        // Only the start of the message is checked; the rest is not compared.
        assertTrue(errorShown(screen)[1].startsWith("Usuário não encontrado!"))

        screen.findViewById<View>(R.id.mingleQrCode).performClick()
        // The QR button starts the scanner, which next() opens over the login screen.
        val scanner = next() as BarcodeReadActivity
        // handleResult gets a scanned QR result directly; idle lets the scanner finish and the
        // login screen show again with the text in the alias field.
        scanner.handleResult(Result("lorratia", null, null, BarcodeFormat.QR_CODE))
        idle()
        assertEquals("lorratia", screen.findViewById<EditText>(R.id.nickNameMingle).text.toString())

        enter(screen, "carlos.pereira")
        assertEquals("Carlos Pereira - São Paulo - SP - MEC001", header(home())[1])
    }

    @Test
    fun onlyAKeptSessionReopensHomeWithoutLogin() {
        // This login does not keep the connection, so the next launch from the splash must still
        // land on the login screen, which loginScreen() asserts.
        loginAs(USER)
        val screen = loginScreen()
        enter(screen, USER, keepConnection = true)
        home()

        // After a login with keepConnection, home() expects MainActivity as the very next screen,
        // so the splash skipped login.
        launch(SplashScreenActivity::class.java)
        assertEquals("João da Silva - São Paulo - SP - MEC001", header(home())[1])
    }

    @Test
    fun changingBranchLogsInAgainAndLoggingOutClearsTheDevice() {
        val first = loginAs("maria.souza@lorratia.com.br", branch = "Matriz - São Paulo")
        assertEquals("Maria Souza - São Paulo - SP - ELE001", header(first)[1])

        drawer(first, R.id.change_branch)
        // Changing branch asks for confirmation first; the login screen it then opens shows the
        // branch picker.
        confirm()
        pickBranch(next() as LoginActivity, "Filial - Campinas")
        val second = home()
        assertEquals("Maria Souza - Campinas - SP - ELE001", header(second)[1])
        assertTrue(Realm.getDefaultInstance().where(ServiceOrder::class.java).count() > 0)

        val maria = server.data().user("maria.souza@lorratia.com.br")
        // The server's user record holds the ANDROID_ID set for the device before each test,
        // recorded when the login registered it.
        assertEquals("5f3c9a1e2b7d4068", maria["_device"])

        drawer(second, R.id.disconnect)
        confirm()
        val login = next() as LoginActivity
        // The map is the server's live record, so polling it waits for the removal request that
        // logout sends.
        waitUntil(message = { "device not removed at the portal" }) { maria["_device"] == null }
        assertNull(SessionService.currentUser())
        assertEquals(0L, Realm.getDefaultInstance().where(ServiceOrder::class.java).count())
        assertNull(AppPreferences.shared().accessToken)

        // The demo button logs in without typing credentials; the preference flag then marks the
        // session as a demo.
        login.findViewById<View>(R.id.demoButton).performClick()
        assertEquals("Usuário Demonstração - São Paulo - SP - MEC001", header(home())[1])
        assertTrue(AppPreferences.shared().isDemo)
    }
}
