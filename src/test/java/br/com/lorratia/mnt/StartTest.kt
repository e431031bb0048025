package br.com.lorratia.mnt

import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's start as a new user sees it: splash, then the login screen with its fields and buttons. */
class StartTest : AppTest() {

    @Test
    fun splashLeadsANewUserToLogin() {
        launch(SplashScreenActivity::class.java)
        val login = next()
        assertTrue(login is LoginActivity)
        println(texts(login))
        assertTrue(login.findViewById<android.view.View>(R.id.user) != null)
    }
}
