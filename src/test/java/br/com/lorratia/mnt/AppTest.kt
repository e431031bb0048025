package br.com.lorratia.mnt

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.NotificationService
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer

/**
 * Base of the app's tests: the stand-in server on a free port, the app pointed at it, and helpers that
 * drive the app's own screens from the launcher as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer

    @Before
    fun startServer() {
        freshProcess()
        server = StubServer.start(0)
        // A device always has an id; the app sends it when it registers the device at login.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4068")
        AppPreferences.shared().portalAddress = server.portalUrl()
        AppPreferences.shared().gatewayAddress = server.gatewayUrl()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Each test is a new start of the app's process, but the JVM keeps the singletons the last test's
     * application made: they are made anew for this test's application.
     */
    private fun freshProcess() {
        val app = RuntimeEnvironment.getApplication()
        Synchronizer.cancel()
        for (cls in listOf(AppPreferences::class.java, FilesUtil::class.java, NotificationService::class.java, Synchronizer::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        AppPreferences.init(app)
        FilesUtil.init(app)
        NotificationService.init(app)
        SessionService.clearSession()
    }

    /** The screens opened by [launch] and [next] that are not destroyed yet. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Starts [cls] (created, started, resumed and visible) with [intent]. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        open(Robolectric.buildActivity(cls, intent ?: Intent(RuntimeEnvironment.getApplication(), cls)))

    /** Opens the activity the app started last, as the system would. */
    fun next(): Activity {
        var started: Intent? = null
        waitUntil(message = { "no screen opened" }) {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started!!.component!!.className) as Class<Activity>
        return open(Robolectric.buildActivity(cls, started))
    }

    /** Shows the screen of [controller]; as the system does, the screens that finished are then destroyed. */
    private fun <T : Activity> open(controller: ActivityController<T>): T {
        controller.setup()
        for (done in opened.filter { it.get().isFinishing }) {
            val state = (done.get() as LifecycleOwner).lifecycle.currentState
            if (state == Lifecycle.State.RESUMED) done.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) done.stop()
            done.destroy()
            opened.remove(done)
        }
        opened += controller
        return controller.get()
    }

    /** Starts the app from the launcher and logs in on the login screen; returns the home screen. */
    fun loginAs(login: String, password: String = "Mnt@2024", keepConnection: Boolean = false): MainActivity {
        launch(SplashScreenActivity::class.java)
        enter(next() as LoginActivity, login, password, keepConnection)
        return home()
    }

    /** Types the credentials on the login [screen] and taps "Entrar". */
    fun enter(screen: LoginActivity, login: String, password: String = "Mnt@2024", keepConnection: Boolean = false) {
        screen.findViewById<EditText>(R.id.user).setText(login)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<CheckBox>(R.id.keepConnectionCheckbox).isChecked = keepConnection
        screen.findViewById<View>(R.id.loginButton).performClick()
    }

    /**
     * Opens the home screen the app started and waits for the synchronization it runs on entry; the
     * screens it opens over home meanwhile (the first-access tour) are left unopened.
     */
    fun home(): MainActivity {
        val home = next() as MainActivity
        waitUntil(60) { !Synchronizer.isRunning }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) continue
        return home
    }

    /**
     * Runs the main looper, its clock going as fast as the real one (background threads work meanwhile),
     * until [condition] holds; on timeout fails with [message] and the dialog the app shows last.
     */
    fun waitUntil(seconds: Int = 20, message: () -> String = { "condition not met" }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("${message()} in $seconds s" + (dialog()?.let { "; dialog shown: ${texts(it.window!!.decorView)}" } ?: ""))
    }

    /** The dialog the app showed last, while it is showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a user sees on the screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
