/*
 * Drives the app through login to check the tour. On a first access the tour opens over home by
 * itself. From the drawer's tour entry, the prompt's second button opens the video link instead of
 * the tour, and its confirm button opens the tour again. After a later access nothing opens, and
 * the about dialog leads to the terms screen. walkThrough checks every pager page's title and
 * whether the close button or the indicators are visible, then closes the tour.
 */
package br.com.lorratia.mnt.help

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import br.com.lorratia.mnt.AppTest
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.constants.ExternalLinks
import br.com.lorratia.mnt.sync.synchronizer.Synchronizer
import br.com.lorratia.mnt.ui.activity.BoardInlineActivity
import br.com.lorratia.mnt.ui.activity.TermsActivity
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The tour on a first access and from the drawer, and the about dialog leading to the terms. */
class TourTest : AppTest() {

    /** Logs in from the launcher; returns home with what it opened over itself still to be opened. */
    private fun arrive(): Activity {
        enter(loginScreen(), USER)
        return next()
    }

    @Test
    fun firstAccessShowsTheTourAndTheDrawerOpensItAgain() {
        val home = arrive()
        walkThrough(next() as BoardInlineActivity)
        // The drawer is used only once no synchronization is running; the other test waits the
        // same way before it checks what was started.
        waitUntil(60) { !Synchronizer.isRunning }

        drawer(home, R.id.tour)
        // The second button starts a view intent for the video link and does not open the tour;
        // the plain confirm below opens the tour.
        confirm(android.R.id.button2)
        val video = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals(ExternalLinks.MNT_VIDEO, video.data)

        drawer(home, R.id.tour)
        confirm()
        walkThrough(next() as BoardInlineActivity)
    }

    /** Forward through the eight pages, one back, forward again, and close on the last. */
    private fun walkThrough(tour: BoardInlineActivity) {
        val pager = tour.findViewById<ViewPager>(R.id.pager)
        val close = tour.findViewById<View>(R.id.tour_close)
        val indicators = tour.findViewById<View>(R.id.indicators)
        val titles = listOf(R.string.board_title_1, R.string.board_title_2, R.string.board_title_3, R.string.board_title_4,
            R.string.board_title_5, R.string.board_title_6, R.string.board_title_7, R.string.board_title_8)
        fun goTo(page: Int) {
            pager.currentItem = page
            // A wait whose condition is already true only lets pending work run, so the new page's
            // fragment has a view before requireView reads it.
            waitUntil { true }
            val shown = (pager.adapter as FragmentPagerItemAdapter).getPage(page).requireView()
            assertEquals(tour.getString(titles[page]), texts(shown).first())
            // With eight titles only page 7 counts as last: close is visible there and the
            // indicators are hidden, and the reverse holds on pages 0 to 6.
            val last = page == titles.size - 1
            assertEquals(last, close.visibility == View.VISIBLE)
            assertEquals(!last, indicators.visibility == View.VISIBLE)
        }
        assertEquals(titles.size, pager.adapter!!.count)
        for (page in titles.indices) goTo(page)
        // Going back to page 6 and then forward to 7 checks that close hides and shows again after
        // a move backwards.
        goTo(titles.size - 2)
        goTo(titles.size - 1)
        close.performClick()
        assertTrue(tour.isFinishing)
    }

    @Test
    fun aboutLeadsToTheTermsAndALaterAccessHasNoTour() {
        // The user's _lastAccess is set on the server before login; this test expects no tour for
        // that user.
        server.data().user(USER)["_lastAccess"] = "20240301"
        val home = arrive()
        waitUntil(60) { !Synchronizer.isRunning }
        // Null means nothing was started after home during login and sync, so no tour opened.
        assertNull(shadowOf(app).nextStartedActivity)

        drawer(home, R.id.about)
        val about = dialog()!!
        assertTrue(home.getString(R.string.about_use_terms) in texts(about))
        about.findViewById<View>(R.id.useTerms).performClick()
        val terms = next()
        assertTrue(terms is TermsActivity)
        assertTrue(terms.getString(R.string.terms_of_use_text) in texts(terms))
    }
}
