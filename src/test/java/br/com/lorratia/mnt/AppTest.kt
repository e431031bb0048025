package br.com.lorratia.mnt

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import br.com.lorratia.mnt.business.enumerator.ServiceRequestSituation
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.NotificationService
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.model.ServiceOrder
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import br.com.lorratia.mnt.ui.main.service.requests.RequestsScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsTabsAdapter
import br.com.lorratia.mnt.ui.main.service.requests.page.RequestsPageFragment
import br.com.lorratia.mnt.ui.service.request.view.RequestViewActivity
import br.com.lorratia.mnt.ui.splash.SplashScreenActivity
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.realm.Realm
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import stub.server.StubServer
import timber.log.Timber

/**
 * Base of the app's tests: the stand-in server on a free port, the app pointed at it, and helpers that
 * drive the app's own screens from the launcher as a user would. Each test is a process of its own:
 * the app's work still running when it ends is waited for, and its singletons are made anew.
 * The screen is tall enough for every card of a list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
abstract class AppTest {

    lateinit var server: StubServer

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        freshProcess()
        server = StubServer.start(0)
        // A device always has an id; the app sends it when it registers the device at login.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e2b7d4068")
        AppPreferences.shared().portalAddress = server.portalUrl()
        AppPreferences.shared().gatewayAddress = server.gatewayUrl()
        // The user has allowed the camera and the pictures the home screen asks for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
    }

    /** An exception that ended one of the app's threads: on a device it ends the app. */
    private var crash: Throwable? = null

    /** The process ends: the work the app left running (a sync, queued tasks, a send) is waited for. */
    @After
    fun stopServer() {
        var quiet = 0
        waitUntil(60, { "the app still works on ${working()}" }) { if (working().isEmpty()) quiet++ else quiet = 0; quiet > 2 }
        server.stop()
        Timber.uprootAll()
        crash?.let { throw AssertionError("the app crashed", it) }
    }

    /** The threads running the app's code, its task queue's or the stand-in server's, and a sync not ended yet. */
    private fun working(): List<String> = Thread.getAllStackTraces().filter { (thread, stack) ->
        thread !== Thread.currentThread() && stack.any { frame ->
            listOf("br.com.lorratia.mnt.", "com.levibostian.wendy.", "stub.server.StubServer").any { frame.className.startsWith(it) }
        }
    }.keys.map { it.name } + listOfNotNull("sync".takeIf { Synchronizer.isRunning })

    /**
     * Each test is a new start of the app's process, but the JVM keeps the singletons the last test's
     * application made: they are made anew for this test's application.
     */
    private fun freshProcess() {
        Synchronizer.cancel()
        for ((cls, field) in listOf(AppPreferences::class.java to "instance", FilesUtil::class.java to "instance",
                NotificationService::class.java to "instance", Synchronizer::class.java to "instance", Synchronizer::class.java to "view",
                EventBus::class.java to "defaultInstance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppPreferences.init(app)
        FilesUtil.init(app)
        NotificationService.init(app)
        SessionService.clearSession()
        // The file provider's folders and Glide belong to this test's application.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Glide.tearDown()
    }

    /** The screens opened by [launch] and [next] that are not destroyed yet, the top one last. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Starts [cls] (created, started, resumed and visible) with [intent]. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        open(Robolectric.buildActivity(cls, intent ?: Intent(app, cls)))

    /** Opens the activity the app started last, as the system would. */
    fun next(): Activity {
        var started: Intent? = null
        waitUntil(message = { "no screen opened" }) { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started!!.component!!.className) as Class<Activity>
        return open(Robolectric.buildActivity(cls, started))
    }

    /** Shows the screen of [controller] over the top one, which pauses and then stops, as the system does. */
    private fun <T : Activity> open(controller: ActivityController<T>): T {
        val below = opened.lastOrNull()?.takeIf { stage(it) == Stage.RESUMED }
        below?.pause()
        controller.setup()
        below?.stop()
        opened += controller
        closeFinished()
        return controller.get()
    }

    /** [screen] loses the focus and gets it back, as under a system dialog, without a stop. */
    fun pauseAndResume(screen: Activity) {
        opened.first { it.get() === screen }.pause().resume()
    }

    /** The system makes [screen] anew, as on a rotation; returns the new one. */
    fun recreate(screen: Activity): Activity = opened.first { it.get() === screen }.recreate().get()

    private fun stage(controller: ActivityController<*>) = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get())

    /**
     * As the system does with a screen that finished: it pauses, the screen below shows again (taking its
     * result when it started it for one), then it stops and is destroyed.
     */
    private fun closeFinished() {
        for (done in opened.filter { it.get().isFinishing }.asReversed()) {
            val screen = done.get()
            if (stage(done) == Stage.RESUMED) done.pause()
            val below = opened.getOrNull(opened.indexOf(done) - 1)
            if (done === opened.last() && below != null && !below.get().isFinishing) {
                if (stage(below) == Stage.STOPPED) below.restart()
                if (requestCode(screen) >= 0) {
                    shadowOf(below.get()).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
                }
                if (!below.get().isFinishing) below.resume()
            }
            if (stage(done) == Stage.PAUSED || stage(done) == Stage.STARTED) done.stop()
            done.destroy()
            opened.remove(done)
        }
    }

    /** The request code [screen] was started with (-1 when not for a result), as the system records it. */
    private fun requestCode(screen: Activity): Int {
        val started = ShadowInstrumentation::class.java.getDeclaredField("intentRequestCodeMap").apply { isAccessible = true }
            .get(shadowOf(InstrumentationRegistry.getInstrumentation())) as Map<*, *>
        val entry = started[Intent.FilterComparison(screen.intent)] ?: return -1
        return entry.javaClass.getDeclaredField("requestCode").apply { isAccessible = true }.getInt(entry)
    }

    /** Starts the app from the launcher; returns the login screen. */
    fun loginScreen(): LoginActivity {
        launch(SplashScreenActivity::class.java)
        return next() as LoginActivity
    }

    /** Starts the app from the launcher and logs in on the login screen (at [branch], when asked); returns the home screen. */
    fun loginAs(login: String, password: String = "Mnt@2024", keepConnection: Boolean = false, branch: String? = null): MainActivity {
        val screen = loginScreen()
        enter(screen, login, password, keepConnection)
        branch?.let { pickBranch(screen, it) }
        return home()
    }

    /** Types the credentials on the login [screen] and taps "Entrar". */
    fun enter(screen: LoginActivity, login: String, password: String = "Mnt@2024", keepConnection: Boolean = false) {
        screen.findViewById<EditText>(R.id.user).setText(login)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<CheckBox>(R.id.keepConnectionCheckbox).isChecked = keepConnection
        screen.findViewById<View>(R.id.loginButton).performClick()
    }

    /** Taps the branch [name] in the branch picker the login [screen] shows. */
    fun pickBranch(screen: LoginActivity, name: String) = pick(screen, null, "Escolha uma filial para acesso", name)

    /**
     * Opens the home screen the app started and waits for the synchronization it runs on entry; the
     * screens it opens over home meanwhile (the first-access tour) are left unopened.
     */
    fun home(): MainActivity {
        val home = next() as MainActivity
        waitUntil(60) { !Synchronizer.isRunning }
        while (shadowOf(app).nextStartedActivity != null) continue
        return home
    }

    /** Taps [item] in the drawer of [home]. */
    fun drawer(home: Activity, item: Int) {
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        idle()
    }

    /** Taps "Sincronizar" in the drawer and waits for the sync to end. */
    fun synchronize(home: Activity) {
        drawer(home, R.id.synchronize)
        waitUntil(60) { !Synchronizer.isRunning }
    }

    /** Taps [item] of [screen], which closes and hands its result to the screen below, shown again. */
    fun leave(screen: Activity, item: Int) {
        shadowOf(screen).clickMenuItem(item)
        waitUntil(message = { "${screen.javaClass.simpleName} still open" }) { screen.isFinishing }
        idle()
    }

    /** Taps [item] in the toolbar's menu of [screen]. */
    fun menu(screen: Activity, item: Int) {
        assertTrue(screen.findViewById<Toolbar>(R.id.mainToolbar).menu.performIdentifierAction(item, 0))
        idle()
    }

    /**
     * Runs the main looper, its clock going as fast as the real one (background threads work meanwhile),
     * until [condition] holds; on timeout fails with [message] and the dialog the app shows last.
     */
    fun waitUntil(seconds: Int = 20, message: () -> String = { "condition not met" }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(20)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("${message()} in $seconds s" + (dialog()?.let { "; dialog shown: ${texts(it)}" } ?: ""))
    }

    /** Runs [ms] of the main looper's clock (debounced searches, delayed posts); the screens that finished close. */
    fun idle(ms: Long = 1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        closeFinished()
    }

    /** The dialog the app showed last, while it is showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogView(): View = dialog()!!.window!!.decorView

    /** Waits for a dialog with [button] (android.R.id.button1 is the positive one) and taps it. */
    fun confirm(button: Int = android.R.id.button1) {
        waitUntil(message = { "no dialog button" }) { dialog()?.findViewById<View>(button)?.isShown == true }
        dialog()!!.findViewById<View>(button).performClick()
        idle()
    }

    /** The texts a user sees on the screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** [view] and every view inside it. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The rows of every list on the screen (each list laid out as a screen high). */
    fun items(view: View): List<View> = when (view) {
        is RecyclerView -> {
            view.measure(0, 0)
            view.layout(0, 0, 1080, 1920)
            (0 until view.childCount).map { view.getChildAt(it) }
        }
        is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the first view showing [text] (for "", the first tappable one), as a user would: on its list row or the clickable view holding it. */
    fun tap(root: View, text: String) {
        var view: View = views(root).firstOrNull { if (text.isEmpty()) it.hasOnClickListeners() else it is TextView && text in it.text.toString() }
            ?: throw AssertionError("nothing to tap for '$text' in ${texts(root)}")
        while (!view.hasOnClickListeners()) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
                return idle()
            }
            view = parent as View
        }
        view.performClick()
        idle()
    }

    /**
     * Taps the picker [field] of [screen] (when given) and, in the picker dialog [tag] it opens, the row
     * showing [text], after typing [search] in the dialog's search field; hands the texts offered to [offered].
     */
    fun pick(screen: Activity, field: Int?, tag: String, text: String, search: String? = null, offered: (List<String>) -> Unit = {}) {
        field?.let { screen.findViewById<View>(it).run { (findViewById<View>(R.id.basePickerInput) ?: this).performClick() } }
        val picker = { (screen as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)?.view }
        waitUntil(message = { "no picker $tag" }) { picker() != null }
        search?.let { picker()!!.findViewById<EditText>(R.id.search_view).setText(it) }
        var row: View? = null
        waitUntil(message = { "no $text in the picker $tag" }) { row = picker()?.let { items(it) }?.firstOrNull { texts(it).any { t -> text in t } }; row != null }
        offered(texts(picker()!!))
        tap(row!!, text)
        waitUntil(message = { "picker $tag still open" }) { picker() == null }
    }

    /** Taps the date [field] of [screen] and picks [day], then [hour]:[minute] when a time is asked too. */
    fun pickDate(screen: Activity, field: View, day: Calendar, hour: Int = 0, minute: Int = 0) {
        (field.findViewById<View>(R.id.basePickerInput) ?: field).performClick()
        idle()
        val fragments = (screen as FragmentActivity).supportFragmentManager.fragments
        val date = fragments.filterIsInstance<DatePickerDialog>().single()
        date.onDayOfMonthSelected(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        date.notifyOnDateListener()
        date.dismiss()
        idle()
        val time = screen.supportFragmentManager.fragments.filterIsInstance<TimePickerDialog>().singleOrNull() ?: return
        time.onTimeSetListener.onTimeSet(time, hour, minute, 0)
        time.dismiss()
        idle()
    }

    /** The card of order [code] on the home list. */
    fun card(home: Activity, code: String): View {
        var card: View? = null
        waitUntil(message = { "no card $code" }) { card = items(home.window.decorView).firstOrNull { code in texts(it) }; card != null }
        return card!!
    }

    /** The card of order [code] on the home list, unfolded by a tap. */
    fun unfold(home: Activity, code: String): View = card(home, code).also { card ->
        card.findViewById<View>(R.id.folding_cell).performClick()
        waitUntil { card.findViewById<View>(R.id.order_info) != null }
    }

    /** Unfolds the card of order [code] on the home list and taps its info button; returns the order screen. */
    fun openOrder(home: Activity, code: String): OrderActivity {
        unfold(home, code).findViewById<View>(R.id.order_info).performClick()
        return next() as OrderActivity
    }

    /** The orders kept on the device until a sync sends them. */
    fun localOrders() = Realm.getDefaultInstance().use { it.where(ServiceOrder::class.java).equalTo("plan", "LOCAL").count() }

    @Suppress("UNCHECKED_CAST")
    fun serverCounters(equipment: String) = server.data().find("equipment", "code", equipment)!!["counter"] as List<Map<String, Any>>

    /** A request of joao's that the server has, in [situation], for [equipment], opened today. */
    fun serverAddsRequest(code: String, situation: String, equipment: String) {
        server.data().table("request").add(hashMapOf<String, Any>("serviceRequest" to code, "situation" to situation, "equipment" to equipment,
            "location" to false, "description" to "Parada inesperada", "serviceType" to "ST01", "requesterCode" to "000101",
            "requesterName" to "João da Silva", "costCenter" to "CC2001", "executor" to "000101", "executorName" to "João da Silva",
            "priority" to 2, "dateTime" to SimpleDateFormat("yyyyMMdd").format(Date()) + " 00:00", "solution" to "", "duration" to ""))
    }

    /** Logs [login] in (at [branch]) and opens the requests from the drawer. */
    fun openRequests(login: String = USER, branch: String? = null): MainActivity =
        loginAs(login, branch = branch).also { drawer(it, R.id.service_request) }

    /** Taps the card of request [code] on [tab]; returns the request screen. */
    fun openRequest(main: MainActivity, code: String, tab: ServiceRequestSituation = ServiceRequestSituation.ALL): RequestViewActivity {
        card(main, tab, code).performClick()
        return (next() as RequestViewActivity).also { idle() }
    }

    /** The request codes on the cards of a tab, after tapping the tab. */
    fun codes(main: MainActivity, situation: ServiceRequestSituation): List<String> =
        cards(main, situation).map { it.findViewById<TextView>(R.id.requestCode).text.toString() }

    /** The card showing [text] on a tab, after tapping the tab. */
    fun card(main: MainActivity, situation: ServiceRequestSituation, text: String): View {
        var card: View? = null
        waitUntil(message = { "no card with $text" }) { cards(main, situation).firstOrNull { text in texts(it) }?.also { card = it } != null }
        return card!!
    }

    /** The cards of a tab (none while its list has not come yet), after tapping the tab. */
    fun cards(main: MainActivity, situation: ServiceRequestSituation): List<View> {
        val screen = main.supportFragmentManager.fragments.filterIsInstance<RequestsScreenFragment>().single()
        screen.requireView().findViewById<SmartTabLayout>(R.id.viewPagerTab).getTabAt(RequestsTabsAdapter.indexOf(situation)).performClick()
        idle()
        val page = screen.childFragmentManager.fragments.filterIsInstance<RequestsPageFragment>().singleOrNull { it.situation == situation }
        val list = page?.view?.findViewById<RecyclerView>(R.id.serviceItemsList) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    companion object {
        const val USER = "joao.silva@lorratia.com.br"

        /** Yesterday's date. */
        fun yesterday(): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
    }
}
