package br.com.lorratia.mnt

import android.app.Activity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import org.junit.Test

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`, not part of the test run): starts the
 * stand-in server, then the app from its launcher under Robolectric, and prints each screen it reaches.
 * With `-Dlogin=... -Dpassword=...` it also logs in on the login screen and prints the home screen.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        println("Stand-in server on ${server.url()}")
        val login = System.getProperty("login")
        if (login.isNullOrBlank()) {
            show(launch(SplashScreenActivity::class.java))
            show(next())
        } else {
            show(loginAs(login, System.getProperty("password") ?: "", keepConnection = true))
        }
    }

    private fun show(screen: Activity) {
        waitUntil { true }
        println("== ${screen.javaClass.simpleName}")
        texts(screen).forEach { println("   $it") }
    }
}
