/*
 * Runs the main screen as a two-drawer shell around an injected MainContract presenter. User
 * actions are forwarded to the presenter, and the activity carries out the presenter's view
 * callbacks: swapping content fragments, showing dialogs and starting activities. The start drawer
 * holds the navigation menu, and the end drawer holds filter fragments driven by navigateOnFilters
 * and the fragment back stack. A profile photo goes from takeProfilePicture through the camera
 * result in onActivityResult into Glide, then to PictureUploader. Synchronization state reaches
 * other screens through EventBus events.
 */
package br.com.lorratia.mnt.ui.main

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.base.BaseFragment
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.constants.ExternalLinks
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.android.sdk.showSimpleFeedback
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.services.extensions.business.showIndeterminateProgress
import br.com.lorratia.mnt.services.extensions.trackers.trackLogout
import br.com.lorratia.mnt.services.glide.GlideApp
import br.com.lorratia.mnt.sync.synchronizer.PictureUploader
import br.com.lorratia.mnt.sync.synchronizer.SyncProgress
import br.com.lorratia.mnt.ui.activity.BoardInlineActivity
import br.com.lorratia.mnt.ui.activity.EquipmentFormActivity
import br.com.lorratia.mnt.ui.activity.SettingsActivity
import br.com.lorratia.mnt.ui.activity.TermsActivity
import br.com.lorratia.mnt.ui.listeners.DrawerCloseListener
import br.com.lorratia.mnt.ui.listeners.OnPictureReady
import br.com.lorratia.mnt.ui.login.LoginActivity
import br.com.lorratia.mnt.ui.main.events.SetSyncLoader
import br.com.lorratia.mnt.ui.main.events.SynchronizationFinished
import br.com.lorratia.mnt.ui.main.service.orders.OrdersScreenFragment
import br.com.lorratia.mnt.ui.main.service.requests.RequestsScreenFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.makeramen.roundedimageview.RoundedImageView

import io.intercom.android.sdk.Intercom
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.steamcrafted.materialiconlib.MaterialIconView

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject

class MainActivity : BaseActivity(), MainContract.View {
    companion object {
        /**
         * Intent extra read in onCreate; when true, actionPosLogin starts a synchronization and
         * may open the first-access tour.
         */
        const val CAME_FROM_LOGIN = "cameFromLogin"
        /**
         * Request code passed to startActivityForResult in takeProfilePicture and matched again in
         * onActivityResult.
         */
        const val TAKE_PROFILE_PICTURE = 1
        /**
         * Extra key attached to the video intent in showVideoTour.
         */
        private const val FORCE_FULL_SCREEN = "force_fullscreen"
        /**
         * Bundle key under which storedUri is saved and restored, so the camera target is still
         * known if the activity was recreated while the camera was in front.
         */
        private const val STORED_URI = "storedUri"
    }

    var cameFromLogin = false
    /**
     * Permission subscription from takeProfilePicture, disposed in onDestroy.
     */
    private var photoObserver: Disposable? = null
    /**
     * Stays null until setupActionBar runs, so the safe calls in onPostCreate and
     * onConfigurationChanged do nothing before then.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Non-null only between showSynchronizing and hideSynchronizing.
     */
    private var synchronizingDialog: ProgressDialog? = null
    override val presenter: MainContract.Presenter by inject()
    private val appPreferences by inject<AppPreferences>()
    /**
     * File URI the camera writes to; set just before the capture intent starts and read back in
     * onActivityResult.
     */
    var storedUri: Uri? = null
    /**
     * Subscription for the disk-cache clear started in openLoginScreen, disposed in onDestroy.
     */
    private var glideObserver: Disposable? = null
    /**
     * Kept so setupActionBar can remove the previous listener first; without that, every call
     * would register one more back-stack-popping listener.
     */
    private var drawerCloseListener: DrawerLayout.DrawerListener? = null

    // Views are looked up on every access
    private val mainDrawerLayout: DrawerLayout
        get() = findViewById(R.id.mainDrawerLayout)

    private val navigationView: NavigationView
        get() = findViewById(R.id.navigationView)

    override fun onResume() {
        super.onResume()
        // The presenter's view is set on each resume and cleared in onDestroy, so presenter
        // callbacks reach this activity only while that reference is set.
        this.presenter.view = this
    }

    override fun onDestroy() {
        super.onDestroy()
        this.presenter.view = null
        this.photoObserver?.dispose()
        this.glideObserver?.dispose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored first so that a camera result delivered to a recreated activity still finds its
        // URI; null on a fresh start.
        this.storedUri = savedInstanceState?.getParcelable<Uri>(STORED_URI)
        setContentView(R.layout.activity_main)
        this.cameFromLogin = intent.getBooleanExtra(CAME_FROM_LOGIN, false)
        // The drawer and header are wired before presenter.onStart, so any view callback it makes,
        // such as removing a menu item, finds the navigation menu already in place.
        this.setupDrawer()
        this.presenter.onStart(this, hasInternet())
    }

    /**
     * Logs one event twice: to Intercom under its description and to Firebase Analytics under its
     * id with the given bundle.
     */
    fun trackOrderFilter(event: TrackerEvent, bundle: Bundle?) {
        Intercom.client().logEvent(event.description)
        firebaseAnalytics.logEvent(event.id, bundle)
    }

    /**
     * Shows a fragment in the end drawer's filtersDrawerContent unless a fragment matching
     * isInstancePredicate is already attached, so repeated taps do not stack duplicates. A null
     * backStackTag treats the fragment as a root: the top back-stack entry is popped and the
     * replacement is not added. A tag pushes the replacement, so Back or closing the drawer
     * returns to the previous filter screen.
     */
    fun navigateOnFilters(fragment: BaseFragment, animated: Boolean, backStackTag: String?, isInstancePredicate: (Fragment) -> Boolean) {
        val fragments = this.supportFragmentManager.fragments

        if (fragments.none { isInstancePredicate(it) }) {
            // popBackStack is asynchronous and removes only the top entry.
            if (backStackTag == null) this.supportFragmentManager.popBackStack()

            val transaction = this.supportFragmentManager.beginTransaction()

            if (animated) {
                // The first pair animates forward navigation; the second pair runs when this entry
                // is popped.
                transaction.setCustomAnimations(
                        R.animator.slide_in_right,
                        R.animator.slide_out_left,
                        R.animator.slide_in_left,
                        R.animator.slide_out_right)
            }

            transaction.replace(R.id.filtersDrawerContent, fragment)

            if (backStackTag != null) {
                transaction.addToBackStack(backStackTag)
            }

            transaction.commit()
        }
    }

    /**
     * Back closes the start drawer first. In the end drawer it walks back through the filter back
     * stack and closes the drawer only once that stack is empty. With no drawer open, the default
     * behaviour applies.
     */
    override fun onBackPressed() {
        if (mainDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.closeStartDrawer()
        } else if (mainDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            if (this.supportFragmentManager.backStackEntryCount > 0) {
                this.supportFragmentManager.popBackStack()
            } else {
                this.closeEndDrawer()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the camera target (possibly null) for the restore in onCreate.
        outState.putParcelable(STORED_URI, this.storedUri)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Aligns the hamburger indicator with the restored drawer state once a toggle exists.
        this.drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for the profile-picture request is handled; a cancelled capture
        // leaves the current picture in place.
        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PROFILE_PICTURE) {
            this.trackEvent(TrackerEvent.HAS_TAKEN_PROFILE_PICTURE)

            // Tells content observers that the file at this URI has changed before it is loaded.
            this.contentResolver.notifyChange(this.storedUri!!, null)

            try {
                showSimpleFeedback(getString(R.string.uploading_to_server))

                // The header's profile image view is passed to the upload handler, which shows the
                // new bitmap in it.
                val view = this.navigationView.getHeaderView(0).findViewById<RoundedImageView>(R.id.userProfilePicture)

                // Loads the captured file as a bitmap with memory and disk caches bypassed, so the
                // file just written is decoded. It is scaled to 500x500 with a centre crop, and
                // submit() delivers the result only to the listener.
                GlideApp.with(this)
                        .asBitmap()
                        .load(this.storedUri)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .override(500, 500)
                        .centerCrop()
                        .listener(this.makeUploadHandler(view))
                        .submit()

            } catch (error: Exception) {
                // Only exceptions thrown while starting the load land here and are reported as a
                // camera error.
                showSimpleFeedback(getString(R.string.error_on_camera))
            }
        }
    }

    private fun configureSettingsAction(header: View) {
        header.findViewById<MaterialIconView>(R.id.settingsButton).setOnClickListener {
            this.trackEvent(TrackerEvent.CLICK_CONFIGURATION_SETTINGS)
            this.presenter.onSettings()
        }
    }

    /**
     * Places a new OrdersScreenFragment in contentFrame only when none is attached, so reopening
     * the current screen keeps its state.
     */
    private fun setupOrdersFragment() {
        val fragments = this.supportFragmentManager.fragments

        if (fragments.none { it is OrdersScreenFragment }) {
            val transaction = this.supportFragmentManager.beginTransaction()

            transaction.replace(R.id.contentFrame, OrdersScreenFragment())

            transaction.commit()
        }
    }

    /**
     * Same rule as setupOrdersFragment, for RequestsScreenFragment.
     */
    private fun setupRequestsFragment() {
        val fragments = this.supportFragmentManager.fragments

        if (fragments.none { it is RequestsScreenFragment }) {
            val transaction = this.supportFragmentManager.beginTransaction()

            transaction.replace(R.id.contentFrame, RequestsScreenFragment())

            transaction.commit()
        }
    }

    /**
     * Installs the given toolbar as the action bar with the given title. Each call replaces the
     * previous drawer toggle and close listener on the drawer layout, so only one of each stays
     * registered no matter how often it is called.
     */
    fun setupActionBar(toolbar: Toolbar, title: Int) {
        this.setSupportActionBar(toolbar)
        // Throws if setSupportActionBar left no action bar.
        this.supportActionBar!!.setTitle(title)

        this.drawerToggle?.run { mainDrawerLayout.removeDrawerListener(this) }

        val drawerToggle = ActionBarDrawerToggle(
                this,
                mainDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        )

        this.drawerToggle = drawerToggle

        mainDrawerLayout.addDrawerListener(drawerToggle)

        this.drawerCloseListener?.run { mainDrawerLayout.removeDrawerListener(this) }

        // Each time a drawer closes, at most one filter back-stack entry is popped.
        val drawerCloseListener = DrawerCloseListener {
            if (this.supportFragmentManager.backStackEntryCount > 0) {
                this.supportFragmentManager.popBackStack()
            }
        }

        this.drawerCloseListener = drawerCloseListener

        mainDrawerLayout.addDrawerListener(drawerCloseListener)

        drawerToggle.isDrawerIndicatorEnabled = true
        // Synced immediately so the indicator matches whether the drawer is open right now.
        drawerToggle.syncState()
    }

    /**
     * Opens the end drawer if it is closed, otherwise closes it.
     */
    fun toggleEndDrawer() {
        if (mainDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mainDrawerLayout.closeDrawer(GravityCompat.END)
        } else {
            mainDrawerLayout.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Lets the user swipe open the drawer at the given edge.
     */
    private fun unlockDrawer(edgeGravity: Int) {
        mainDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, edgeGravity)
    }

    /**
     * Each branch logs a tracker event and then delegates to the presenter; the activity decides
     * nothing here. It returns true for every item, including ids not listed.
     */
    private fun handleMenuAction(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.add_counter -> {
                this.trackEvent(TrackerEvent.CLICK_ON_ADD_COUNTER)
                this.presenter.onSwitchToCounters()
            }
            R.id.synchronize -> {
                this.trackEvent(TrackerEvent.CLICK_ON_DRAWER_SYNCHRONIZE)
                this.presenter.onSynchronize(true)
            }
            R.id.service_request -> {
                this.trackEvent(TrackerEvent.CLICK_OPEN_SERVICE_REQUEST)
                this.presenter.onSwitchToServiceRequests()
            }
            R.id.service_orders -> {
                this.trackEvent(TrackerEvent.CLICK_OPEN_SERVICE_ORDER)
                this.presenter.onSwitchToServiceOrders()
            }
            R.id.disconnect -> {
                this.trackEvent(TrackerEvent.CLICK_ON_LOGOUT)
                this.presenter.onDisconnect()
            }
            R.id.about -> {
                this.trackEvent(TrackerEvent.CLICK_ON_ABOUT)
                this.presenter.onAbout()
            }
            R.id.change_branch -> {
                this.trackEvent(TrackerEvent.CLICK_ON_CHANGE_BRANCH)
                this.presenter.onChangeBranch()
            }
            R.id.integrate -> {
                this.trackEvent(TrackerEvent.CLICK_INTEGRATE)
                this.presenter.onIntegrateRequest()
            }
            R.id.tour -> {
                this.trackEvent(TrackerEvent.CLICK_ON_TOUR)
                this.presenter.onTourRequest()
            }
        }

        return true
    }

    /**
     * Glide's disk-cache clear must not run on the main thread, so it runs on the io scheduler and
     * emits true on the main thread.
     */
    private fun clearGlide(): Single<Boolean> {
        return Single.create<Boolean> {
            Glide.get(applicationContext).clearDiskCache()
            it.onSuccess(true)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Wires menu selection first, then the header's picture click, settings button and user text.
     */
    private fun setupDrawer() {
        navigationView.setNavigationItemSelectedListener(this::handleMenuAction)

        val headerView = navigationView.getHeaderView(0)

        this.configureUserProfilePicture(headerView)
        this.configureSettingsAction(headerView)
        this.bindLoggedUser(headerView)
    }

    private fun bindLoggedUser(header: View) {
        val handler = Handler(Looper.getMainLooper())

        val defaultServer = this.appPreferences.webserviceAddress
        val user = SessionService.currentUser()
        val branch = SessionService.currentBranch()

        if (user != null) {
            header.findViewById<TextView>(R.id.userEmail).text = user.userEmail
            // Shows the first non-null of requester, executor and worker name, followed by
            // localization and speciality, skipping nulls and joining with " - ". For example,
            // worker name "Team A", null localization and speciality "Electrical" give "Team A -
            // Electrical".
            header.findViewById<TextView>(R.id.userInfo).text = listOfNotNull(branch.requesterName ?: branch.executorName ?: branch.workerName, branch.localization, branch.speciality).joinToString(" - ")

            hasInternet()
        }
    }

    /**
     * Builds the callback run when Glide has the captured bitmap. It uploads the bitmap as
     * "<workerCode>.png" for the current branch's worker code and puts it into the header image
     * right away, without waiting for the upload. The workerCode!! throws if the branch has no
     * worker code.
     */
    private fun makeUploadHandler(view: ImageView): OnPictureReady<Bitmap> {
        return OnPictureReady { resource ->
            val workerCode = SessionService.currentBranch().workerCode!!

            PictureUploader()
                    .filename("$workerCode.png")
                    .id(workerCode)
                    .method(PictureUploader.Method.Worker)
                    .reject { showSimpleFeedback(it.message) }
                    .resolve {
                        this.showSimpleFeedback(R.string.successfully_changed_picture)
                        // A successful upload clears the stored user-image error flag.
                        AppPreferences.shared().userImageHasError = false
                    }
                    .image(resource)
                    .go()

            // The image is shown before the upload settles; a rejected upload only shows its
            // message and does not revert the view.
            view.setImageBitmap(resource)

            false
        }
    }

    private fun configureUserProfilePicture(header: View) {
        header.findViewById<RoundedImageView>(R.id.userProfilePicture).setOnClickListener { presenter.onProfilePicture() }
    }

    override fun closeStartDrawer() {
        mainDrawerLayout.closeDrawer(GravityCompat.START)
    }

    override fun closeEndDrawer() {
        mainDrawerLayout.closeDrawer(GravityCompat.END)
    }

    override fun removeSyncLoader() {
        // Posted sticky, so subscribers that register later still get the latest loader state.
        EventBus.getDefault().postSticky(SetSyncLoader(false))
    }

    override fun showSyncLoader() {
        EventBus.getDefault().postSticky(SetSyncLoader(true))
    }

    /**
     * Removed items stay gone for the life of this activity instance.
     */
    override fun removeServiceRequestMenu() {
        navigationView.menu.removeItem(R.id.service_request)
    }

    override fun removeServiceOrderMenu() {
        navigationView.menu.removeItem(R.id.service_orders)
    }

    override fun removeCountersMenu() {
        navigationView.menu.removeItem(R.id.add_counter)
    }

    override fun showInvalidPermissions() {
        this.trackEvent(TrackerEvent.SAW_INVALID_PERMISSION_FOR_GROUP)
        showErrorAlert(getString(R.string.error), getString(R.string.no_permission_found_for_group))
    }

    /**
     * Synchronization runs on every arrival from login. The slider tour also opens when the
     * current user has no recorded last access.
     */
    override fun actionPosLogin() {
        if (this.cameFromLogin) {
            this.presenter.onSynchronize(true)
        }

        val user = SessionService.currentUser()

        // A null user also passes the first check; isNullOrBlank additionally treats an empty or
        // whitespace lastAccess as a first access.
        if (this.cameFromLogin && (user?.lastAccess == null || user.lastAccess.isNullOrBlank())) {
            trackEvent(TrackerEvent.FIRST_ACCESS_TOUR)
            showSliderTour()
        }
    }

    override fun showSliderTour() {
        trackEvent(TrackerEvent.SAW_SLIDER_TOUR)
        startActivity(Intent(this, BoardInlineActivity::class.java))
    }

    override fun showVideoTour() {
        trackEvent(TrackerEvent.SAW_VIDEO_TOUR)

        // The FORCE_FULL_SCREEN extra goes to whichever app handles the video link.
        val intent = Intent(Intent.ACTION_VIEW, ExternalLinks.MNT_VIDEO)
        intent.putExtra(FORCE_FULL_SCREEN, true)
        startActivity(intent)
    }

    override fun showIntegratePage(pageLink: Uri) {
        this.showLink(pageLink)
    }

    /**
     * The negative button chooses the video tour and the positive button the pager tour; the
     * presenter then calls showVideoTour or showSliderTour.
     */
    override fun showTourRequest() {
        AlertDialog.Builder(this).run {
            setMessage(R.string.choose_tour_type)
            setNegativeButton(R.string.video) { _, _ ->
                this@MainActivity.presenter.onVideoTour()
            }
            setPositiveButton(R.string.pager) { _, _ ->
                this@MainActivity.presenter.onSliderTour()
            }

            create()
            show()
        }
    }

    override fun openTerms() {
        startActivity(Intent(this, TermsActivity::class.java))
    }

    override fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * Does nothing when the branch has no worker code. Otherwise it requests permissions and, only
     * when they are granted, launches the camera to write into a URI built from the worker code.
     */
    override fun takeProfilePicture() {
        val workerCode = SessionService.currentBranch().workerCode

        if (workerCode != null) {
            // A denied permission produces no feedback.
            this.photoObserver = FilesUtil.shared().requestPermissions(this).subscribe { isGranted ->
                if (isGranted) {
                    val imageUri = FilesUtil.shared().getImageUri(workerCode)
                    val intent = FilesUtil.shared().createCaptureIntent(imageUri)
                    // Set before the camera starts, so onSaveInstanceState and onActivityResult
                    // see the target.
                    this.storedUri = imageUri

                    startActivityForResult(intent, TAKE_PROFILE_PICTURE)
                }
            }
        }
    }

    /**
     * One dialog serves both logout and branch change: presenter.isToDisconnect() picks the title
     * and message. Pending operations replace the message and icon but keep the title. Yes calls
     * onDisconnectConfirmation, and No clears the stored email and password.
     */
    override fun showDisconnectConfirmation(hasPendingOperations: Boolean) {
        var messageRes = if (presenter.isToDisconnect()) R.string.confirm_quit else R.string.change_branch
        var icon = R.drawable.cancel_circle
        var titleRes = if (presenter.isToDisconnect()) R.string.disconnect else R.string.branch

        if (hasPendingOperations) {
            messageRes = R.string.there_are_pending_operations
            icon = R.drawable.ic_warning_black_48dp
        }

        AlertDialog.Builder(this).apply {
            setIcon(icon)
            setTitle(titleRes)
            setMessage(messageRes)
            setNegativeButton(R.string.no) { _, _ ->
                presenter.clearEmailAndPassword()
            }
            setPositiveButton(R.string.yes) { _, _ ->
                presenter.onDisconnectConfirmation(this@MainActivity)
            }
        }.show()
    }

    /**
     * Clears Glide's memory cache on the main thread and then its disk cache in the background. It
     * goes to login whether the disk clear succeeds or fails.
     */
    override fun openLoginScreen() {
        trackLogout()

        AppPreferences.shared().userImageHasError = false

        Glide.get(applicationContext).clearMemory()

        this.glideObserver = this.clearGlide().subscribe({ this.goToLogin() }, { this.goToLogin() })
    }

    /**
     * Credentials are read before clearEmailAndPassword empties them. The email extra is always
     * set, even if null; the password extra only when non-null. finish() takes this activity off
     * the task so Back from login does not return here.
     */
    private fun goToLogin() {
        val emailToChangeBranch = presenter.getEmailToChangeBranch()
        val passwordToChangeBranch = presenter.getPasswordToChangeBranch()
        val intent = Intent(this, LoginActivity::class.java)

        intent.putExtra("emailToBranch", emailToChangeBranch)

        if (passwordToChangeBranch != null) {
            intent.putExtra("passwordToBranch", passwordToChangeBranch)
        }

        presenter.clearEmailAndPassword()

        startActivity(intent)
        finish()
    }

    /**
     * Closes the navigation drawer, unlocks the end filter drawer and shows the requests screen.
     */
    override fun openServiceRequestsScreen() {
        closeStartDrawer()
        unlockDrawer(GravityCompat.END)
        setupRequestsFragment()
    }

    /**
     * Same sequence as openServiceRequestsScreen, for the orders screen.
     */
    override fun openServiceOrdersScreen() {
        closeStartDrawer()
        unlockDrawer(GravityCompat.END)
        setupOrdersFragment()
    }

    override fun openCountersScreen() {
        startActivity(EquipmentFormActivity.appointCounter(this, true, null))
    }

    override fun showAbout() {
        Dialog(this).apply {
            setTitle(R.string.about_mnt)
            setContentView(R.layout.view_about)
            findViewById<Button>(R.id.useTerms).setOnClickListener {
                this@MainActivity.trackEvent(TrackerEvent.CLICK_ON_TERMS)
                this@MainActivity.presenter.onTerms()
            }

            show()
        }
    }

    override fun showSynchronizing() {
        // The dialog is kept so updateSyncProgress can change its message and hideSynchronizing
        // can dismiss it.
        this.synchronizingDialog = showIndeterminateProgress(getString(R.string.sync), getString(R.string.fetch_data))
    }

    override fun updateSyncProgress(progress: SyncProgress) {
        // Ignored when no progress dialog is showing.
        this.synchronizingDialog?.setMessage(progress.getMessage(this))
    }

    override fun hideSynchronizing() {
        this.synchronizingDialog?.dismiss()
        this.synchronizingDialog = null
        // The nullable lookup means the refresh spinner is stopped only when a layout with that id
        // is attached.
        findViewById<SwipeRefreshLayout?>(R.id.pullToRefreshRequests)?.isRefreshing = false
    }

    /**
     * Shows either the success or the no-internet message, then posts
     * SynchronizationFinished(true) in both cases. It is a non-sticky post, so only current
     * subscribers receive it.
     */
    override fun showSynchronizeSuccess() =
            if (this.hasInternet()) {
                this.showSimpleFeedback(R.string.data_successfully_synchronized)
            } else {
                this.showSimpleFeedback(R.string.no_internet_connection)
            }.also {
                EventBus.getDefault().post(SynchronizationFinished(true))
            }

    override fun showSynchronizeFailed(reason: String?) {
        // The failure event is posted before the alert; a null reason falls back to the
        // unknown-error text.
        EventBus.getDefault().post(SynchronizationFinished(false))
        showErrorAlert(getString(R.string.synchronize_error_title), reason ?: getString(R.string.unknown_error))
    }

    override fun showCannotSyncWhilePlaying() {
        AlertDialog.Builder(this).run {
            setTitle(resources.getString(R.string.warning))
            setMessage(resources.getString(R.string.work_in_progress, resources.getString(R.string.the_synchronism)))
            setNegativeButton("OK") { dialog, _ -> dialog.dismiss() }
            create().show()
        }
    }

    /**
     * Error 1 builds the cancelled text and error 2 the finished text, each with its tracker
     * event; any other value builds the generic sync_error text. The dialog cannot be cancelled,
     * so the user must press a button.
     */
    override fun showConflictErrorSync(error: Int, osNumber: String, osPlan: String) {
        var conflictMessage: String

        when (error) {
            1 -> trackEvent(TrackerEvent.OS_CANCELED).also {
                conflictMessage = resources.getString(R.string.cancelled_os_text, osNumber)
            }
            2 -> trackEvent(TrackerEvent.OS_FINISHED).also {
                conflictMessage = resources.getString(R.string.finished_os_text, osNumber)
            }
            else -> {
                conflictMessage = resources.getString(R.string.sync_error, osNumber)
            }
        }

        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.synchronize_error_title))
                .setMessage(conflictMessage)
                .setCancelable(false)

        // The buttons are chosen by comparing the built message with the generic text for the same
        // osNumber. For example, error 3 with osNumber "42" builds sync_error("42") and gets only
        // OK. Errors 1 and 2 get discard, which calls onRemoveErrorSync(osNumber, osPlan), or
        // keep.
        if (conflictMessage == resources.getString(R.string.sync_error, osNumber)) {
            builder.setNegativeButton("OK") { dialog, _ -> dialog.dismiss() }
        } else {
            builder.setNegativeButton(R.string.discard_os) { dialog, _ ->
                this.presenter.onRemoveErrorSync(osNumber, osPlan)
                dialog.dismiss()
            }.setPositiveButton(R.string.keep_os) { dialog, _ ->
                dialog.dismiss()
            }
        }

        builder.create().show()
    }

    /**
     * Not cancellable; leaving it by OK or Details fires the dismiss listener, which closes the
     * navigation drawer.
     */
    override fun showInvalidForRequest() {
        trackEvent(TrackerEvent.SAW_INVALID_FOR_REQUEST)
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.error_invalid_for_request))
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.details) { dialog, _ ->
                    this.showLink(ExternalLinks.TDN_INVALID_FOR_REQUEST_FEATURE)
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    closeStartDrawer()
                }
                .create()
                .show()
    }

    /**
     * Same structure as showInvalidForRequest, with the order-specific message and details link.
     */
    override fun showInvalidForOrder() {
        trackEvent(TrackerEvent.SAW_INVALID_FOR_ORDER)
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.error_invalid_for_order))
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .setNeutralButton(R.string.details) { dialog, _ ->
                    this.showLink(ExternalLinks.TDN_INVALID_FOR_ORDER_FEATURE)
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    closeStartDrawer()
                }
                .create()
                .show()
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW.
     */
    private fun showLink(link: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, link))
    }
}
