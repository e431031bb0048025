package br.com.lorratia.mnt.help

import android.view.View
import android.view.ViewGroup
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** The login screen's help: each tap closes the hint shown and brings the next, in the screen's order. */
class LoginHelpTest : AppTest() {

    @Test
    fun helpWalksThroughTheHintsOneTapAtATime() {
        val login = loginScreen()
        val hints = listOf(R.string.user_hint, R.string.password_hint, R.string.keep_connection_hint, R.string.demo_hint)
            .map { login.getString(it) }
        val root = login.window.decorView as ViewGroup
        fun shown() = texts(login).filter { it in hints }

        login.findViewById<View>(R.id.help).performClick()
        for (hint in hints) {
            idle()
            assertEquals(listOf(hint), shown())
            root.getChildAt(root.childCount - 1).performClick()
        }
        idle()
        assertEquals(emptyList<String>(), shown())

        // Help starts over after the last hint.
        login.findViewById<View>(R.id.help).performClick()
        idle()
        assertEquals(hints.take(1), shown())
    }
}
