/*
 * Runs an eight-page onboarding tour in a ViewPager, with one indicator image per page.
 * Page-selection events from RxBinding drive the footer. Pages before the last show the indicator
 * row with the current dot highlighted. The last page hides the dots and shows a close button, and
 * tapping it goes through onBackPressed. Both Rx subscriptions are kept in one
 * CompositeDisposable, which is cleared in onDestroy.
 */
package br.com.lorratia.mnt.ui.activity

import android.os.Bundle
import android.widget.ImageView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.ui.fragment.onboard.EighthInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.FifthInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.FirstInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.FourthInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.SecondInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.SeventhInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.SixthInlineFragment
import br.com.lorratia.mnt.ui.fragment.onboard.ThirdInlineFragment
import com.jakewharton.rxbinding2.support.v4.view.RxViewPager
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_inline_board.*

class BoardInlineActivity : MntActivity() {

    // Holds the page-selection and close-click subscriptions, so one clear in onDestroy disposes
    // both.
    private val disposable = CompositeDisposable()

    override fun hideActionBar(): Boolean {
        return true
    }

    override val layoutId: Int? get() {
        return R.layout.activity_inline_board
    }

    // Must have the same number of entries as the pager has pages, because its last index is used
    // to detect the last page (eight and eight here).
    private lateinit var indicatorsList: Array<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inline_board)

        pager.adapter = FragmentPagerItemAdapter(
                supportFragmentManager,

                FragmentPagerItems.with(this)
                        .add("1", FirstInlineFragment::class.java)
                        .add("2", SecondInlineFragment::class.java)
                        .add("3", ThirdInlineFragment::class.java)
                        .add("4", FourthInlineFragment::class.java)
                        .add("5", FifthInlineFragment::class.java)
                        .add("6", SixthInlineFragment::class.java)
                        .add("7", SeventhInlineFragment::class.java)
                        .add("8", EighthInlineFragment::class.java)
                        .create())

        // Assigned before registerListeners because the selection handler reads indicatorsList.
        indicatorsList = arrayOf(intro_indicator_0, intro_indicator_1,
                intro_indicator_2, intro_indicator_3, intro_indicator_4, intro_indicator_5, intro_indicator_6, intro_indicator_7)
        registerListeners()

        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        pager.offscreenPageLimit = 3
    }

    private fun registerListeners() {

        disposable.add(
            RxViewPager
                .pageSelections(pager)
                .subscribe({
                    when (it) {
                        // With eight indicators, position 7 is the last page, so the dots are
                        // hidden and the close button is shown.
                        indicatorsList.size - 1 -> {
                            indicators.gone()
                            tour_close.visible()
                        }
                        else -> {
                            indicators.visible()
                            tour_close.gone()
                            // For example, position 2 sets indicator 2 to the selected drawable
                            // and the other seven to the unselected one.
                            updateIndicators(it)
                        }
                    }
                })
        )

        disposable.add(
                tour_close.observeClicks().subscribe {
                    // Closing the tour is routed through the normal back handling.
                    onBackPressed()
                }
        )
    }

    override fun onDestroy() {
        // Disposes both subscriptions before the views go away, so no event can reach a destroyed
        // activity.
        disposable.clear()
        super.onDestroy()
    }

    private fun updateIndicators(position: Int) {
        // Every indicator is reset on each call, so the previously selected dot is cleared without
        // tracking it.
        for ((index, indicator) in indicatorsList.withIndex()) {
            indicator.setBackgroundResource(when (index) {
                position -> R.drawable.indicator_selected
                else -> R.drawable.indicator_unselected
            })
        }
    }
}
