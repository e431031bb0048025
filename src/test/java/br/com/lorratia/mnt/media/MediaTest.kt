package br.com.lorratia.mnt.media

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.sync.wendy.tasks.equipment.EquipmentPhotoPendingTask
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.activity.SignatureActivity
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
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pictures and documents of an order, the equipment photo and the profile picture. */
class MediaTest : AppTest() {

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

    /** Taps the order screen's tab titled [title]; returns its page. */
    private fun tab(screen: OrderActivity, title: String): View {
        val pager = screen.findViewById<ViewPager>(R.id.viewpager_order)
        val index = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        screen.findViewById<SmartTabLayout>(R.id.order_tabs).getTabAt(index).performClick()
        waitUntil { pager.currentItem == index }
        return ((pager.adapter as FragmentPagerItemAdapter).getPage(index) as Fragment).requireView()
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
        val order = openOrder(loginAs(USER), "000101")
        val page = tab(order, "Fotos")
        val grid = page.findViewById<GridView>(R.id.picturesGrid)
        val seeded = stored("image").size
        waitUntil { grid.adapter.count == seeded && grid.isEnabled }

        // A problem picture from the camera, sent with at most 1600 x 768 pixels.
        page.findViewById<View>(R.id.takeProblemPicture).performClick()
        confirm(android.R.id.button2)
        camera(order, image("jpg", 2000, 1500))
        waitUntil { grid.adapter.count == seeded + 1 && stored("image").size == seeded + 1 }
        assertEquals("1280x960", size(stored("image").last()["image"]))

        // A signature drawn on the pad.
        page.findViewById<View>(R.id.button_signature).performClick()
        val signature = next() as SignatureActivity
        val pad = signature.findViewById<SignaturePad>(R.id.signaturePad)
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 10f + i * 60, 10f + i * 20, 0))
        }
        shadowOf(signature).clickMenuItem(R.id.menu_sign_save)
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
        confirm(android.R.id.button2)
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
        val order = openOrder(loginAs(USER), "000101")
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
        fun docRow(name: String) = (0 until list.childCount).map(list::getChildAt).first { texts(it) == listOf(name) }
        val row = docRow("manual.pdf")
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

        // One deleted while the server is out of reach is deleted there by the next refresh.
        waitUntil { list.childCount == 3 }
        server.stop()
        docRow("ata.txt").performLongClick()
        confirm()
        waitUntil { list.adapter!!.itemCount == 2 }
        server = server.restart()
        pull(page)
        waitUntil { stored("doc").size == 2 && !page.findViewById<SwipeRefreshLayout>(R.id.docs_refresh).isRefreshing }
        assertEquals(listOf("relatorio.txt", "laudo.txt"), stored("doc").map { it["fileName"] })

        // A picked file that can't be read is kept offline, and the app goes on.
        ShadowToast.reset()
        attach(Uri.fromFile(File(app.cacheDir, "removido.txt")))
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.doc_is_offline) }
    }

    @Test
    fun equipmentPhoto() {
        val home = loginAs(USER)
        // A long press on the equipment's photo on the card of order 000105 takes a new one, shown at once.
        val photo = unfold(home, "000105").findViewById<ImageView>(R.id.equipment_photo)
        photo.performLongClick()
        camera(home, image("png", 30, 20))
        assertEquals(listOf("ESTEIRA-03"), Wendy.shared.allTasks.filterIsInstance<EquipmentPhotoPendingTask>().map { it.dataId })
        waitUntil { (photo.drawable as? BitmapDrawable)?.bitmap?.width == 500 }
        val preview = photo.drawable

        // The queue is sent by the synchronization.
        synchronize(home)
        waitUntil { Wendy.shared.allTasks.isEmpty() }
        assertEquals("500x500", size(server.data().images["equipment:ESTEIRA-03"]))

        // The card then shows the server's photo.
        val shown = unfold(home, "000105").findViewById<ImageView>(R.id.equipment_photo)
        waitUntil { shown.isShown && shown.drawable !== preview && (shown.drawable as? BitmapDrawable)?.bitmap?.width == 500 }
    }

    @Test
    fun profilePicture() {
        val home = loginAs(USER)
        val header = home.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        header.findViewById<View>(R.id.userProfilePicture).performClick()
        camera(home, image("png", 80, 60))
        waitUntil { server.data().images.containsKey("worker:000101") }
        assertEquals("500x500", size(server.data().images["worker:000101"]))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Foto alterada com sucesso!" }
        assertEquals(500, header.findViewById<ImageView>(R.id.userProfilePicture).drawable.intrinsicWidth)
    }
}
