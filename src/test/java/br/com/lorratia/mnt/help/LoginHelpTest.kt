package br.com.lorratia.mnt.help

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The login screen's help: each tap closes the hint shown and brings the next, in the screen's order. */
class LoginHelpTest : AppTest() {

    @Test
    fun helpWalksThroughTheHintsOneTapAtATime() {
        launch(SplashScreenActivity::class.java)
        val login = next()
        val hints = listOf(R.string.user_hint, R.string.password_hint, R.string.keep_connection_hint, R.string.demo_hint)
            .map { login.getString(it) }
        val root = login.window.decorView as ViewGroup
        fun shown() = texts(login).filter { it in hints }

        login.findViewById<View>(R.id.help).performClick()
        for (hint in hints) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(listOf(hint), shown())
            root.getChildAt(root.childCount - 1).performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<String>(), shown())

        // Help starts over after the last hint.
        login.findViewById<View>(R.id.help).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(hints.take(1), shown())
    }
}
