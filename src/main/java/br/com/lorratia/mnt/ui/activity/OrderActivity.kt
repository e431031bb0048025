/*
 * Hosts the screen that creates or edits one service order: a tab pager of fragments, a
 * Previous/Next bottom bar and an options menu for favorite, save, cancel and finish. The order
 * lives in `memory`, which is loaded from intent extras on first read or created as a new local
 * order. In Edit mode, a `clone` snapshot taken at load time lets the back and save paths detect
 * edits by equality. OrderDomain is built with this activity, and the OrderContract overrides turn
 * its outcomes into dialogs, toasts, retries and finish(). Finishing goes through
 * FinalizationActivity, whose result is kept in volatile fields so that a retry resends the same
 * values.
 */
package br.com.lorratia.mnt.ui.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.OrderLoader
import br.com.lorratia.mnt.business.contract.IOrderDomain
import br.com.lorratia.mnt.business.domain.OrderDomain
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.ProductHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.model.holder.ThirdPartHolder
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.business.util.findInputDone
import br.com.lorratia.mnt.constants.SynchronizerConflicts
import br.com.lorratia.mnt.core.MntFragment
import br.com.lorratia.mnt.docs.OrderDocsFragment
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.ui.contract.composer.OrderContract
import br.com.lorratia.mnt.ui.fragment.CancellationDialogFragment
import br.com.lorratia.mnt.ui.fragment.ChecklistFragment
import br.com.lorratia.mnt.ui.fragment.InformationsFragment
import br.com.lorratia.mnt.ui.fragment.InputFragment
import br.com.lorratia.mnt.ui.fragment.OrderPicturesFragment
import br.com.lorratia.mnt.ui.service.order.finalization.FinalizationActivity
import br.com.lorratia.mnt.ui.service.request.finish.RequestFinishActivity

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems

import io.sentry.Sentry

import net.steamcrafted.materialiconlib.MaterialMenuInflater

import timber.log.Timber

// V Tela de Execução de OS
class OrderActivity : BaseActivity(), OrderContract {

    //region Properties
    @BindView(R.id.order_tabs)
    lateinit var tabLayout: SmartTabLayout

    @BindView(R.id.viewpager_order)
    lateinit var viewPager: ViewPager

    /**
     * applyVisualSettings may detach this bar from its parent when the bottom navigation
     * preference is off.
     */
    @BindView(R.id.bottom_bar_layout)
    lateinit var bottomBar: LinearLayout

    @BindView(R.id.next)
    lateinit var next: Button

    @BindView(R.id.previous)
    lateinit var previous: Button

    /**
     * When the bottom bar is removed, this layout's margins are zeroed so it takes the freed
     * space.
     */
    @BindView(R.id.extensible_layout)
    lateinit var extensibleLayout: LinearLayout

    /**
     * A new dialog is assigned on each showProgress call. hideProgress must come after at least
     * one showProgress, since this field is lateinit.
     */
    private lateinit var progress: ProgressDialog

    /**
     * Set by toggleFavorite so that goBack returns RESULT_OK to the caller.
     */
    private var needsReload = false

    /**
     * This activity only writes it to and reads it from the instance bundle.
     */
    private var equipmentPictureBuffer: ByteArray? = null

    /**
     * Kept from onCreateOptionsMenu so that manageMenuPermissions can disable items later. It is
     * null until the menu exists.
     */
    private var menu: Menu? = null

    /**
     * Null when the inflated menu has no menu_fav item.
     */
    private var favorite: MenuItem? = null

    /**
     * Cache behind `mode`, filled from the intent on first read.
     */
    private var modeValue: ViewMode? = null

    /**
     * Blocks a second menu save while onSave runs. It is released at the end of onSave, or in the
     * OK handler of the quotation dialog.
     */
    private var isSaving = false

    // Loaded on first access: from the intent's plan and order when editing, or a new local order otherwise
    var memory = ServiceOrderInMemoryVO()
        get() {
            // Once both plan and code are set, the cached order is returned as is, so the loading
            // below runs only while either is null.
            if (field.plan != null && field.code != null)
                return field

            val orderCode = intent.getStringExtra("order")
            val plan = intent.getStringExtra("plan")

            // Edit loads the stored order and keeps a separate clone. hasChanges and onSave
            // compare memory against that clone with equals.
            if (mode == ViewMode.Edit) {
                // A missing extra becomes the text "null" through toString() instead of failing
                // here.
                val vo = OrderLoader(orderCode.toString(), plan.toString()).load()
                clone = ServiceOrderInMemoryVO.cloneFrom(vo)
                field = vo
            } else {
                // A new order gets the next local code from the domain and the plan LOCAL.
                // onCreateOptionsMenu checks that plan to pick the save-only menu.
                val vo = ServiceOrderInMemoryVO()
                vo.code = domain.nextLocal()
                vo.plan = "LOCAL"
                field = vo
            }

            return field
        }

    /**
     * The order as first loaded in Edit mode. It stays null in Create mode, so only Edit paths
     * compare against it.
     */
    private var clone: ServiceOrderInMemoryVO? = null

    /**
     * Written by cancel() and reused by maybeRetryCancel.
     */
    @Volatile
    private var reason: String? = null

    @Volatile
    private var finishOrderCounters: Int? = null

    @Volatile
    private var realStartDate: DateTimeHolder? = null

    @Volatile
    private var realEndDate: DateTimeHolder? = null

    @Volatile
    private var realInitialStopDate: DateTimeHolder? = null

    @Volatile
    private var realFinalStopDate: DateTimeHolder? = null

    @Volatile
    private var fault: String? = null

    @Volatile
    private var observation: String? = null

    /**
     * Read once from the "mode" extra. The cast throws when the extra is missing or is not a
     * ViewMode, and onCreate's catches turn that into the invalid-data dialog.
     */
    val mode: ViewMode
        get() {
            if (modeValue == null)
                modeValue = intent.getSerializableExtra("mode") as ViewMode

            return modeValue!!
        }

    /**
     * Created on first use and handed this activity, which is both the Context and the
     * OrderContract.
     */
    private val domain: IOrderDomain by lazy { OrderDomain(this) }

    /**
     * Page count of the adapter set in initializeTabLayout. The !! fails if this is read before
     * that adapter exists.
     */
    private val viewPagerSize: Int
        get() {
            val vpa = viewPager.adapter
            return vpa!!.count
        }

    //endregion

    //region Public Properties

    val isFavorite: Boolean
        get() = memory.plan != null && memory.code != null && mode != ViewMode.Create && domain
                .isFavorite(memory.plan!!, memory.code!!)

    //endregion

    //region OrderContract

    override val context: Context
        get() = this

    //endregion

    //region AppCompatActivity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // In Edit mode, dealWithMemory reads memory.code for the title, which triggers the
            // lazy load inside this try. In Create mode the first read is in initializeTabLayout.
            dealWithMemory()
            setContentView(R.layout.activity_order)
            ButterKnife.bind(this)

            applyVisualSettings()
            initializeTabLayout()
            // The pager starts on page 0, so Previous starts disabled.
            applyButtonsRule(0)

        } catch (npe: NullPointerException) {
            Timber.e(npe)
            // Marks the Sentry scope so that later reports show the user was shown the
            // inconsistent-data dialog.
            Sentry.setExtra("Has seen the inconsistent DB message", "true")
            // A null pointer failure shows the dialog with an empty detail. Dismissing that dialog
            // finishes the activity.
            showInvalidData()

        } catch (e: Exception) {
            Timber.e(e)
            showInvalidData(e.message)
        }
    }

    override fun onBackPressed() {
        // Whenever plan or code is missing, leaving needs no confirmation. Otherwise the discard
        // prompt appears only when Edit mode found changes.
        if (memory.plan == null || memory.code == null)
            goBack()
        else if (!hasChanges())
            goBack()
        else
            showConfirmQuit()
    }

    private fun hasChanges(): Boolean {
        // Create mode never counts as changed, so backing out of a new order needs no
        // confirmation. Edit compares the current order with the loaded clone.
        val changed = mode == ViewMode.Edit && memory != clone
        Timber.d(if (changed) "Changes detected" else "No changes detected")
        return changed
    }

    /**
     * However the dialog closes, the dismiss listener ends the activity.
     */
    private fun showInvalidData(message: String? = "") {
        AlertDialog.Builder(this)
                .setTitle(R.string.db_failure)
                .setMessage(getString(R.string.null_referred_data, message))
                .setPositiveButton("OK") { di, _ -> di.dismiss() }
                .setOnDismissListener { finish() }
                .show()
    }

    /**
     * Only Yes leaves, through goBack, so that pictures and local answers are cleaned up. No keeps
     * the screen open.
     */
    private fun showConfirmQuit() {
        AlertDialog.Builder(this)
                .setMessage(R.string.quit_and_discard)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> goBack() }
                .create()
                .show()
    }

    private fun showFinishError() {
        AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.order_finish_error)
                .setPositiveButton("OK") { di, _ -> di.dismiss() }
                .show()
    }

    //endregion

    //region Menu Management

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        try {
            // The !! reads throw when code or plan is missing, and the catch then returns false so
            // no menu is shown.
            memory.code!!
            memory.plan!!

            // Only an Edit of a non-LOCAL order gets the full menu. For example, Create mode, or
            // Edit with plan LOCAL, inflates menu_save.
            MaterialMenuInflater.with(this)
                    .setDefaultColor(Color.WHITE)
                    .inflate(if (mode == ViewMode.Edit &&
                            "LOCAL" != memory.plan)
                        R.menu.menu_order
                    else R.menu.menu_save, menu)

            favorite = menu.findItem(R.id.menu_fav)

            if (favorite != null) {
                // Yellow marks a favorite and white marks a regular order. SRC_ATOP tints only the
                // icon's opaque pixels.
                val color = if (isFavorite) "#F1C40F" else "#FFFFFF"

                favorite!!.icon?.setColorFilter(
                        Color.parseColor(color),
                        PorterDuff.Mode.SRC_ATOP)
            }

            this.menu = menu
            // Runs after this.menu is set, because disableItem works on the stored menu.
            manageMenuPermissions()
            return true

        } catch (ignored: Exception) {
            return false
        }
    }

    //endregion

    //region Activity overrides

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_fav -> toggleFavorite()
            R.id.menu_cancel -> validateCancellation()
            R.id.menu_finish -> validateFinalization()
            // The Next button on the last page calls onSave directly and does not use this flag.
            R.id.menu_save -> if (!isSaving) {
                isSaving = true

                onSave()
            }

            android.R.id.home -> onBackPressed()
        }

        // Every item reports as handled, including ids not matched above.
        return true
    }

    override fun onSaveInstanceState(instance: Bundle) {
        super.onSaveInstanceState(instance)

        // The whole order and the picture bytes go into the bundle, so a recreated activity keeps
        // its unsaved edits.
        instance.putParcelable("memory", memory)
        instance.putByteArray("equipment_picture", equipmentPictureBuffer)
    }

    override fun onRestoreInstanceState(instance: Bundle) {
        super.onRestoreInstanceState(instance)

        // This runs after onCreate, so the order loaded there from the intent is replaced by the
        // saved copy. Meanwhile clone still holds the freshly loaded version, so hasChanges can
        // see the restored edits.
        memory = instance.getParcelable("memory")!!
        equipmentPictureBuffer = instance.getByteArray("equipment_picture")

        if (memory.plan != null && memory.code != null)
            // If the menu is not created yet, menu is null and disableItem does nothing.
            manageMenuPermissions()
    }

    //endregion

    //region Methods

    private fun checkProductsConsistency(map: Map<String, ProductHolder>): Boolean {
        // Sums quotations and billed amounts over all products. An empty map gives 0 >= 0 and
        // passes. For example, quotations 10 and 5 with amounts 8 and 7 give 15 >= 15, which
        // passes even though one item is under its quotation.
        val quotation = map.values.map { it.quotation }.sum()
        val billing = map.values.map { it.amount }.sum()

        return billing >= quotation
    }

    /**
     * Same rule, applied to third-party items.
     */
    private fun checkThirdPartyConsistency(map: Map<String, ThirdPartHolder>): Boolean {
        val quotation = map.values.map { it.quotation }.sum()
        val billing = map.values.map { it.amount }.sum()

        return billing >= quotation
    }

    private fun initializeTabLayout() {
        val preferences = AppPreferences.shared()
        val redirectToChecklist = intent.getBooleanExtra("redirect_to_checklist", false)

        // The tab order is fixed: information, then inputs and checklist when their preferences
        // are on, then pictures, then docs when supported. The checklist redirect and
        // refreshWithUpdatedMemory rely on these indexes.
        val itemAdapter = FragmentPagerItems.with(this)
                .add(getString(R.string.information), InformationsFragment::class.java)

        if (preferences.mntInput)
            itemAdapter.add(getString(R.string.inputs), InputFragment::class.java)

        if (preferences.mntChecklist)
            itemAdapter.add(getString(R.string.checklist), ChecklistFragment::class.java)

        // Pictures and docs receive plan and code as arguments. In Create mode this is the first
        // read of memory, which builds the local order.
        itemAdapter.add(getString(R.string.pictures), OrderPicturesFragment::class.java,
                OrderPicturesFragment.putArguments(memory.plan!!, memory.code!!))

        // memory.code cannot be null here after the !! above, so only the feature check decides.
        if (FeatureSupportService.hasDocsSupport() && memory.code != null)
            itemAdapter.add(getString(R.string.docs), OrderDocsFragment::class.java,
                    OrderDocsFragment.putArguments(memory.plan!!, memory.code!!))


        viewPager.adapter = FragmentPagerItemAdapter(supportFragmentManager, itemAdapter.create())

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageSelected(position: Int) {
                // Every page change recomputes the bottom button states.
                applyButtonsRule(position)
            }

            override fun onPageScrollStateChanged(state: Int) { }
        })

        tabLayout.setViewPager(viewPager)

        if (redirectToChecklist)
            // The checklist follows the information tab, and the inputs tab when that is present.
            viewPager.currentItem = if (preferences.mntInput) 2 else 1
    }

    private fun applyButtonsRule(position: Int?) {
        // vps is the last page index. With four tabs, vps is 3: at page 0 Previous is dimmed, and
        // at page 3 Next reads Save and is dimmed when canSave is false. A null position enables
        // both buttons.
        val vps = viewPagerSize - 1

        if (position == null || position != 0) {
            previous.isEnabled = true
            previous.alpha = 1.0f
        }
        else {
            previous.isEnabled = false
            previous.alpha = 0.3f
        }

        if (position == null || position != vps) {
            next.text = getString(R.string.next)
            next.isEnabled = true
            next.alpha = 1.0f
        }
        else {
            next.text = getString(R.string.save)
            // When saving is allowed, the enabled state is left as an earlier page set it.
            if (!canSave()) {
                next.isEnabled = false
                next.alpha = 0.3f
            }
        }
    }

    @OnClick(R.id.previous)
    fun onPreviousClick() {
        // Previous is disabled on page 0, which keeps the index from going below zero through this
        // button.
        viewPager.currentItem = viewPager.currentItem - 1
    }

    @OnClick(R.id.next)
    fun onNextClick() {
        // On the last page, the button that applyButtonsRule labelled Save saves instead of
        // paging.
        if (viewPagerSize - 1 == viewPager.currentItem) {
            onSave()

        } else
            viewPager.currentItem = viewPager.currentItem + 1
    }

    private fun dealWithMemory() {
        val ab = supportActionBar

        if (ab != null) {
            // A zero elevation removes the shadow under the gradient action bar.
            ab.elevation = 0.0f

            ab.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.gradient))

            ab.title = if (mode == ViewMode.Edit) memory.code
            else resources.getString(R.string.new_so)
        }
    }

    private fun applyVisualSettings() {
        // Hide bottom navigation bar if is set to hide.
        if (!AppPreferences.shared().showBottomNavigationBar) {
            (bottomBar.parent as ViewManager).removeView(bottomBar)

            // The cast requires the parent to be a RelativeLayout.
            val layoutParams = extensibleLayout.layoutParams as RelativeLayout.LayoutParams

            layoutParams.setMargins(0, 0, 0, 0)

            extensibleLayout.layoutParams = layoutParams
        }
    }

    private fun manageMenuPermissions() {
        // Disable cancellation when you don't have permission
        if (!SessionService.hasPermission(PortalTreePermission.CANCEL_ORDER))
            disableItem(menu, R.id.menu_cancel)

        // Disable finishing when you don't have permission
        if (!SessionService.hasPermission(PortalTreePermission.FINISH_ORDER))
            disableItem(menu, R.id.menu_finish)

        // Disable saving when you don't have permission
        if (!canSave())
            disableItem(menu, R.id.menu_save)
    }

    private fun canSave(): Boolean {
        // Type P and type C each need their own edit permission. A null type allows saving, and
        // any other type denies it.
        return when {
            memory.type == "P" -> SessionService.hasPermission(PortalTreePermission.EDIT_ORDER_PREV)
            memory.type == "C" -> SessionService.hasPermission(PortalTreePermission.EDIT_ORDER_CORR)
            else -> memory.type == null
        }
    }

    private fun toggleFavorite() {
        trackEvent(TrackerEvent.FAVORITE_ORDER_CLICK)
        needsReload = true

        // isFavorite is read again after this call, so the tint below shows the new state.
        domain.toggleFavorite(memory.plan!!, memory.code!!)

        // UI Construction
        val color = if (isFavorite) "#F1C40F" else "#FFFFFF"

        favorite?.icon?.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
    }

    fun goBack() {
        // Any failure during cleanup is only logged, and the finally block always closes the
        // screen. Create mode also deletes the pictures stored under the unsaved order's code, and
        // both modes clear local answers.
        try {
            if (needsReload)
                setResult(Activity.RESULT_OK)

            if (mode == ViewMode.Create)
                domain.deleteOrderPictures(memory.code!!)

            domain.clearLocalAnswers(memory.code!!, memory.plan!!)

        } catch (e: Throwable) {
            Timber.e(e)
        } finally {
            super.finish()
        }
    }

    private fun disableItem(menu: Menu?, id: Int) {
        try {
            // The safe calls turn a missing menu or item into a no-op. A disabled icon is dimmed
            // to alpha 30 out of 255.
            menu?.findItem(id)?.setEnabled(false)?.icon?.alpha = 30

        } catch (ignored: NullPointerException) {
        }
    }

    private fun onSave() {
        val inputs = memory.inputs

        // Missing inputs count as empty maps, and empty maps pass both checks.
        val products = inputs?.products ?: mapOf()
        val productsCheck = checkProductsConsistency(products)

        val thirdParty  = inputs?.thirdParts ?: mapOf()
        val thirdPartyCheck = checkThirdPartyConsistency(thirdParty)

        // Either check failing stops the save. isSaving is released only in the OK handler.
        if (!productsCheck || !thirdPartyCheck) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.quotation)
                    .setMessage(R.string.inconsistence_quotation)
                    .setPositiveButton("OK") { di, _ ->
                        isSaving = false
                        di.dismiss()
                    }.show()

            return
        }

        if (mode == ViewMode.Create) {
            trackEvent(TrackerEvent.CREATED_SERVICE_ORDER)

            memory.counters?.let {
                // Keeps non-null counters above zero, and a non-null first element means at least
                // one exists. For example, values 0 and 3 give [3], so the counter event is sent.
                val validCounters = it.filter { cnt -> cnt != null && cnt.value > 0 }

                if (validCounters.getOrNull(0) != null) {
                    trackEvent(TrackerEvent.OS_WITH_COUNTER)
                }
            }

            // Create always passes false as the second argument, while an Edit with changes passes
            // true.
            domain.save(memory, false, false)
        } else {
            trackEvent(TrackerEvent.EDITED_SERVICE_ORDER)

            // An unchanged edit skips the domain entirely and closes with RESULT_OK.
            if (memory != clone!!) {
                domain.save(memory, true, false)

            } else {
                Timber.d("No changes detected in order, skipping save")
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        // Released once the domain call returns.
        isSaving = false
    }

    fun defineEquipmentOnActionBar(order: ServiceOrderInMemoryVO) {
        // Shows the equipment's code and name, or else the location's. The !! requires a location
        // whenever equipment is absent.
        val subtitle = if (order.equipmentHolder != null)
            Util.combine(order.equipmentHolder!!.code, order.equipmentHolder!!.name)
        else
            Util.combine(order.locationHolder!!.code, order.locationHolder!!.name)

        supportActionBar!!.subtitle = subtitle
    }

    private fun validateCancellation() {
        // The order stored as playingOrderCode cannot be cancelled here and gets a
        // work-in-progress warning. For any other order, an input found done blocks cancellation
        // with an error.
        if (AppPreferences.shared().playingOrderCode != memory.code) {
            if (findInputDone(memory.inputs) != null)
                error(getString(R.string.cancel_error_with_inputs_done))
            else
                openCancellationDialog()
        } else {
            showDialogWorkInProgress(resources.getString(R.string.the_cancellation))
        }
    }

    private fun showDialogWorkInProgress(message: String) {
        AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.warning))
                .setMessage(resources.getString(R.string.work_in_progress, message))
                .setNegativeButton("OK") { di, _ -> di.dismiss() }
                .create()
                .show()
    }

    private fun openCancellationDialog() {
        val fragment = CancellationDialogFragment()
        fragment.attachOrderActivity(this)
        fragment.show(fragmentManager, "DialogCancellation")
    }

    private fun validateFinalization() {
        // Same playing-order rule as cancellation. Otherwise the finalization form opens and its
        // result comes back to onActivityResult.
        if (AppPreferences.shared().playingOrderCode != memory.code)
            openFinalizationActivity()
        else
            showDialogWorkInProgress(resources.getString(R.string.the_finalization))
    }

    private fun openFinalizationActivity() {
        val intent = Intent(this, FinalizationActivity::class.java)
        // The current order travels in the intent under "memory".
        intent.putExtra("memory", memory)
        startActivityForResult(intent, RESULT_FROM_FINALIZATION)
    }

    //endregion

    //region OrderContract callbacks

    override fun afterCancel(didCancelOnline: Boolean) {
        trackEvent(TrackerEvent.CANCELED_SERVICE_ORDER)

        // The dialog cannot be dismissed without Close, which returns RESULT_OK and finishes.
        val message = getString(if (didCancelOnline) R.string.canceled_and_success_on_sync else R.string.canceled_locally)

        AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.close) { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .create()
                .show()
    }

    override fun afterFinish(didFinishOnline: Boolean) {
        trackEvent(TrackerEvent.FINISHED_SERVICE_ORDER)

        // Unlike afterCancel, the resource id goes straight to setMessage.
        val message = if (didFinishOnline) R.string.success_order_finish else R.string.offline_order_finish

        AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.close) { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .create()
                .show()
    }

    override fun showDialog(title: String, message: String, after: () -> Unit) {
        // The dialog is not cancelable, so `after` runs only when Ok is pressed.
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok") { _, _ -> after.invoke() }
                .show()
    }

    override fun afterSave(didSaveOnline: Boolean, isUpdate: Boolean) {
        // Shows the message as a toast, then returns RESULT_OK and finishes.
        val message = getOSAfterSaveMessage(didSaveOnline, isUpdate)

        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()

        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun getOSAfterSaveMessage(didSaveOnline: Boolean, isUpdate: Boolean): Int {
        // For example, didSaveOnline false with isUpdate true gives update_and_local_save.
        return if (didSaveOnline) {
            if (isUpdate) R.string.update_and_successfully_sync else R.string.create_and_successfully_sync
        } else {
            if (isUpdate) R.string.update_and_local_save else R.string.create_and_local_save
        }
    }

    override fun cancel(reason: String) {
        this.reason = reason
        domain.cancel(memory.plan!!, memory.code!!, reason, false)
    }

    override fun showProgress() {
        // Each call replaces the reference, so hideProgress dismisses only the latest dialog.
        progress = ProgressDialog(this)
        progress.setTitle(getString(R.string.processing))
        progress.setMessage(getString(R.string.please_wait))
        progress.isIndeterminate = true
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progress.setCancelable(false)
        progress.show()
    }

    override fun hideProgress() = progress.dismiss()

    override fun error(error: String?) {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(error)
                .setTitle(R.string.attention)
                .setPositiveButton(getString(R.string.ok), null)
                .create()
                .show()
    }

    private fun retryDialog(yes: (DialogInterface, Int) -> Unit, after: (DialogInterface, Int) -> Unit) {
        // Yes runs `yes`, Later runs `after`, and No finishes the activity without running either.
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.unable_to_connect_retry)
                .setPositiveButton(R.string.yes) { di, i -> yes(di, i) }
                .setNeutralButton(R.string.later) { di, i -> after(di, i) }
                .setNegativeButton(R.string.no) { _, _ -> finish() }
                .create()
                .show()
    }

    override fun maybeKeep(err: MntConflictException) {
        // A cancelled order uses the cancelled text. Any other code uses the finished text.
        val message = if (err.errorCode == SynchronizerConflicts.OS_CANCELED)
            getString(R.string.cancelled_os_text_in_progress, err.orderCode)
        else getString(R.string.finished_os_text_in_progress, err.orderCode)

        // The only button finishes the activity.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.synchronize_error_title))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.ok) { _, _ -> finish() }
                .create()
                .show()
    }

    /**
     * Yes retries with false as the last argument, and Later saves with true. The second argument
     * follows the same mode rule as onSave.
     */
    override fun maybeRetrySave() = retryDialog(
            { dialog, _ ->
                dialog.dismiss()
                // The second argument here is true only outside Create mode.
                domain.save(memory, mode != ViewMode.Create, false)},
            { _, _ ->
                // Keep locally
                domain.save(memory, mode != ViewMode.Create, true)}
    )

    /**
     * Both paths resend the reason stored by cancel(), which is null if cancel never ran.
     */
    override fun maybeRetryCancel() = retryDialog(
            { dialog, _ ->
                dialog.dismiss()
                // Cancel online
                domain.cancel(memory.plan!!, memory.code!!, reason, false)},
            { _, _ ->
                // Cancel locally
                domain.cancel(memory.plan!!, memory.code!!, reason, true)}
    )

    /**
     * Both paths resend the dates, fault and observation stored from the last FinalizationActivity
     * result.
     */
    override fun maybeRetryFinish() = retryDialog(
            { dialog, _ ->
                // Finish online
                dialog.dismiss()
                domain.finish(memory, realStartDate, realEndDate, realInitialStopDate,
                        realFinalStopDate, observation, fault, false) },
            { _, _ ->
                // Finish locally
                domain.finish(memory, realStartDate, realEndDate, realInitialStopDate,
                        realFinalStopDate, observation, fault, true) }
    )

    override fun showFinishRelatedRequestQuestion(didFinishOnline: Boolean, requestLocalId: String,
                                                  orderFinishDate: DateTimeHolder) {
        val title = if (didFinishOnline) R.string.success_order_finish else R.string.offline_order_finish

        // No returns RESULT_OK and finishes. Yes opens RequestFinishActivity with the request id
        // and finish date, and leaves this activity open.
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.wish_to_finish_request_too)
                .setNegativeButton(R.string.no) { _, _ ->
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setPositiveButton(R.string.yes) { _, _ ->
                    val intent = Intent(this, RequestFinishActivity::class.java)
                    intent.putExtra("requestLocalIdKey", requestLocalId)
                    intent.putExtra("orderFinishDateKey", orderFinishDate)
                    startActivity(intent)
                }.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results rejected by shouldIgnoreResult stop here, before the request code is checked.
        if (shouldIgnoreResult(requestCode, resultCode, data))
            return

        when (requestCode) {
            RESULT_FROM_FINALIZATION -> {
                val response = FinalizationActivity.extractResult(data)
                // Without a response nothing is stored and no finish is attempted.
                if (response == null) {
                    Timber.d("Response not received")
                    return
                }

                // The counters go into the order itself, while the other values are kept in fields
                // for maybeRetryFinish. The first attempt always passes false as the last
                // argument.
                memory.counters = response.counters

                realStartDate = response.realStartDate
                realEndDate = response.realEndDate
                realInitialStopDate = response.realInitialStopDate
                realFinalStopDate = response.realFinalStopDate
                observation = response.observation
                fault = response.fault

                domain.finish(memory, realStartDate, realEndDate, realInitialStopDate,
                        realFinalStopDate, observation, fault, false)
            }
        }
    }

    fun refreshWithUpdatedMemory() {
        val adapter = viewPager.adapter as FragmentPagerItemAdapter

        // The cast needs page 1 to be an MntFragment. Page 1 is the inputs tab only when the
        // inputs preference is on; otherwise it is the checklist or pictures tab.
        val inputFragment = adapter.getPage(1) as MntFragment

        inputFragment.refresh()
    }

    //endregion

    //region Static Fields

    companion object {
        /**
         * Request code for FinalizationActivity, matched in onActivityResult.
         */
        private const val RESULT_FROM_FINALIZATION = 1
    }

    //endregion
}
