package br.com.lorratia.mnt.media

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.GridView
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.sync.wendy.tasks.equipment.EquipmentPhotoPendingTask
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.activity.SignatureActivity
import br.com.lorratia.mnt.ui.main.MainActivity
import com.bumptech.glide.Glide
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.navigation.NavigationView
import com.levibostian.wendy.service.Wendy
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Pictures and documents of an order, the equipment photo and the profile picture. */
class MediaTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun accept() {
        // A new process: the file provider's folders and Glide belong to this test's application.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Glide.tearDown()
        // The user accepts the camera and pictures prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
    }

    /** A picture as the camera writes it. */
    private fun image(format: String, width: Int, height: Int): ByteArray {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, width / 2, height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(picture, format, it) }.toByteArray()
    }

    private fun size(base64: Any?) = ImageIO.read(Base64.getMimeDecoder().decode(base64 as String).inputStream()).let { "${it.width}x${it.height}" }

    /** The camera [screen] opened takes a picture: it writes [bytes] to the file its intent names and returns OK. */
    private fun camera(screen: Activity, bytes: ByteArray) {
        var shot: Intent? = null
        waitUntil(message = { "camera not opened" }) {
            shadowOf(screen).nextStartedActivityForResult?.intent?.takeIf { it.action == MediaStore.ACTION_IMAGE_CAPTURE }?.also { shot = it } != null
        }
        val uri = shot!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The app's file provider serves its external files folder as "files".
        File(app.getExternalFilesDir(null), uri.path!!.removePrefix("/files/")).writeBytes(bytes)
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, Intent())
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Taps the card of [order] on the orders list, which unfolds it. */
    private fun card(home: MainActivity, order: String): View {
        var card: View? = null
        waitUntil(message = { "no card $order" }) {
            val list = views(home.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == R.id.serviceItemsList && it.isShown }
            card = list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { item -> texts(item).contains(order) } }
            card != null
        }
        card!!.findViewById<View>(R.id.folding_cell).performClick()
        waitUntil { card!!.findViewById<View>(R.id.order_info) != null }
        return card!!
    }

    private fun openOrder(home: MainActivity, order: String): OrderActivity {
        card(home, order).findViewById<View>(R.id.order_info).performClick()
        return next() as OrderActivity
    }

    /** Taps the order screen's tab titled [title]; returns its page. */
    private fun tab(screen: OrderActivity, title: String): View {
        val pager = screen.findViewById<ViewPager>(R.id.viewpager_order)
        val index = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        screen.findViewById<SmartTabLayout>(R.id.order_tabs).getTabAt(index).performClick()
        waitUntil { pager.currentItem == index }
        return ((pager.adapter as FragmentPagerItemAdapter).getPage(index) as Fragment).requireView()
    }

    private fun confirm(button: Int = DialogInterface.BUTTON_POSITIVE) {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }

    /** Pulls the list down to refresh it. */
    private fun pull(page: View) {
        val layout = views(page).filterIsInstance<SwipeRefreshLayout>().first()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The pictures (content "image") or docs ("doc") the stand-in keeps for order 000101. */
    private fun stored(content: String) = synchronized(server.data()) {
        server.data().files.values.filter { it["kind"] == "order" && it["code"] == "000101" && it[content] != null }.map { it.toMap() }
    }

    @Test
    fun pictures() {
        val order = openOrder(loginAs("joao.silva@lorratia.com.br"), "000101")
        val page = tab(order, "Fotos")
        val grid = page.findViewById<GridView>(R.id.picturesGrid)
        val seeded = stored("image").size
        waitUntil { grid.adapter.count == seeded && grid.isEnabled }

        // A problem picture from the camera, sent with at most 1600 x 768 pixels.
        page.findViewById<View>(R.id.takeProblemPicture).performClick()
        confirm(DialogInterface.BUTTON_NEGATIVE)
        camera(order, image("jpg", 2000, 1500))
        waitUntil { grid.adapter.count == seeded + 1 && stored("image").size == seeded + 1 }
        assertEquals("1280x960", size(stored("image").last()["image"]))

        // A signature drawn on the pad.
        page.findViewById<View>(R.id.button_signature).performClick()
        var signing: Intent? = null
        waitUntil { shadowOf(order).nextStartedActivityForResult?.intent?.also { signing = it } != null }
        val signature = Robolectric.buildActivity(SignatureActivity::class.java, signing).setup().get()
        val pad = signature.findViewById<SignaturePad>(R.id.signaturePad)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 10f + i * 60, 10f + i * 20, 0))
        }
        shadowOf(signature).clickMenuItem(R.id.menu_sign_save)
        shadowOf(order).receiveResult(signing, shadowOf(signature).resultCode, shadowOf(signature).resultIntent)
        waitUntil { grid.adapter.count == seeded + 2 && stored("image").size == seeded + 2 }
        assertEquals(listOf("problem", "signature"), stored("image").takeLast(2).map { it["type"] })

        // Deleting the problem picture deletes it on the server.
        waitUntil { grid.childCount == seeded + 2 }
        grid.getChildAt(seeded).performLongClick()
        confirm()
        waitUntil { grid.adapter.count == seeded + 1 && stored("image").size == seeded + 1 }
        assertEquals("signature", stored("image").last()["type"])

        // A picture added on the server shows after a refresh.
        synchronized(server.data()) {
            server.data().files["900"] = mutableMapOf<String, Any>("kind" to "order", "code" to "000101", "type" to "solution",
                "image" to Base64.getEncoder().encodeToString(image("jpg", 32, 32)))
        }
        pull(page)
        waitUntil { grid.adapter.count == seeded + 2 }

        // With the server stopped a picture is kept, and sent by the next refresh.
        server.stop()
        page.findViewById<View>(R.id.takeSolutionPicture).performClick()
        confirm(DialogInterface.BUTTON_NEGATIVE)
        camera(order, image("jpg", 40, 30))
        waitUntil { grid.adapter.count == seeded + 3 }
        assertEquals(seeded + 2, stored("image").size)
        server = server.restart()
        pull(page)
        waitUntil { stored("image").size == seeded + 3 }
        assertEquals("40x30", size(stored("image").last()["image"]))
        waitUntil { grid.adapter.count == seeded + 3 && grid.isEnabled }
        assertEquals(seeded + 3, stored("image").size)
    }

    @Test
    fun docs() {
        // The system's file types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        val order = openOrder(loginAs("joao.silva@lorratia.com.br"), "000101")
        val page = tab(order, "Documentos")
        val list = page.findViewById<RecyclerView>(R.id.docs_recycler)
        waitUntil { !page.findViewById<SwipeRefreshLayout>(R.id.docs_refresh).isRefreshing }

        // The picker gives a text file as a file uri and a PDF as a content uri.
        val text = File(app.cacheDir, "relatorio.txt").apply { writeText("Troca do selo mecânico\n") }
        File(app.getExternalFilesDir(null), "Download").mkdirs()
        File(app.getExternalFilesDir(null), "Download/manual.pdf").writeText("%PDF-1.4\n%%EOF\n")
        val pdf = Uri.parse("content://br.com.lorratia.mnt.fileprovider/files/Download/manual.pdf")
        fun attach(uri: Uri) {
            val count = list.adapter!!.itemCount
            page.findViewById<View>(R.id.add_docs_fab).performClick()
            var picker: Intent? = null
            waitUntil { shadowOf(order).nextStartedActivityForResult?.intent?.also { picker = it } != null }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker!!.action)
            shadowOf(order).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
            confirm()
            waitUntil { list.adapter!!.itemCount == count + 1 }
        }
        attach(Uri.fromFile(text))
        attach(pdf)
        waitUntil { stored("doc").size == 2 }
        assertEquals(mapOf("relatorio.txt" to "Troca do selo mecânico\n", "manual.pdf" to "%PDF-1.4\n%%EOF\n"),
            stored("doc").associate { it["fileName"] to String(Base64.getMimeDecoder().decode(it["doc"] as String)) })
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("relatorio.txt", "manual.pdf"), texts(list))

        // A tap opens the PDF in the viewer app, through the file provider.
        val row = (0 until list.childCount).map(list::getChildAt).first { texts(it) == listOf("manual.pdf") }
        row.performClick()
        var viewer: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.also { viewer = it } != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        assertEquals("content://br.com.lorratia.mnt.fileprovider/files/manual.pdf" to "application/pdf", viewer!!.data.toString() to viewer!!.type)
        assertEquals("%PDF-1.4\n%%EOF\n", app.contentResolver.openInputStream(viewer!!.data!!)!!.reader().readText())

        // A long press deletes it, on the server too.
        row.performLongClick()
        confirm()
        waitUntil { list.adapter!!.itemCount == 1 && stored("doc").size == 1 }
        assertEquals("relatorio.txt", stored("doc").single()["fileName"])

        // With the server stopped documents are kept, and sent by the next refresh.
        server.stop()
        for (name in listOf("ata.txt", "laudo.txt")) attach(Uri.fromFile(File(app.cacheDir, name).apply { writeText(name) }))
        assertEquals(1, stored("doc").size)
        server = server.restart()
        pull(page)
        waitUntil { stored("doc").size == 3 && !page.findViewById<SwipeRefreshLayout>(R.id.docs_refresh).isRefreshing }
        assertEquals(listOf("relatorio.txt", "ata.txt", "laudo.txt"), stored("doc").map { it["fileName"] })
    }

    @Test
    fun equipmentPhoto() {
        val home = loginAs("joao.silva@lorratia.com.br")
        // A long press on the equipment's photo on the card of order 000105 takes a new one, shown at once.
        val photo = card(home, "000105").findViewById<ImageView>(R.id.equipment_photo)
        photo.performLongClick()
        camera(home, image("png", 30, 20))
        assertEquals(listOf("ESTEIRA-03"), Wendy.shared.allTasks.filterIsInstance<EquipmentPhotoPendingTask>().map { it.dataId })
        waitUntil { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 500 }
        val preview = photo.drawable

        // The queue is sent by the synchronization.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.synchronize, 0)
        waitUntil(60) { Wendy.shared.allTasks.isEmpty() && !Synchronizer.isRunning }
        assertEquals("500x500", size(server.data().images["equipment:ESTEIRA-03"]))

        // The card then shows the server's photo.
        val shown = card(home, "000105").findViewById<ImageView>(R.id.equipment_photo)
        waitUntil { shown.isShown && shown.drawable !== preview && (shown.drawable as? BitmapDrawable)?.bitmap?.width == 500 }
    }

    @Test
    fun profilePicture() {
        val home = loginAs("joao.silva@lorratia.com.br")
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        header.findViewById<View>(R.id.userProfilePicture).performClick()
        camera(home, image("png", 80, 60))
        waitUntil { server.data().images.containsKey("worker:000101") }
        assertEquals("500x500", size(server.data().images["worker:000101"]))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Foto alterada com sucesso!" }
        assertEquals(500, header.findViewById<ImageView>(R.id.userProfilePicture).drawable.intrinsicWidth)
    }
}
