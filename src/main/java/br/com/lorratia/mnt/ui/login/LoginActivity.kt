/*
 * Drives the login screen: it collects credentials, an alias that can come from a scanned code and
 * a keep-connection choice, starts the login through LoginService, and reacts to the callbacks
 * that service makes through the LoginService.View methods. The activity attaches itself to
 * LoginService in onStart and detaches in onDestroy. Between those calls, a login attempt shows a
 * shared non-cancelable progress dialog, and the error and branch-picker callbacks hide it again.
 * A successful login yields zero, one or several branches: one branch is chosen automatically,
 * several open a picker, and the branch-selected callback saves the user and opens MainActivity.
 * The help button walks a stack of on-screen hints, and touching the logo drives a spring
 * animation and plays a sound on a background thread.
 */
package br.com.lorratia.mnt.ui.login

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.model.LoginModel
import br.com.lorratia.mnt.business.interactor.LoginService
import br.com.lorratia.mnt.business.util.BounceEffect
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.constants.ExternalLinks
import br.com.lorratia.mnt.core.MntActivity
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.hideSoftKeyboard
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.services.extensions.business.showErroWithDetails
import br.com.lorratia.mnt.services.extensions.trackers.trackLoginEvent
import br.com.lorratia.mnt.ui.activity.BarcodeReadActivity
import br.com.lorratia.mnt.ui.adapter.BranchAdapter
import br.com.lorratia.mnt.ui.fragment.picker.BranchPickerDialogFragment
import br.com.lorratia.mnt.ui.main.MainActivity
import butterknife.OnEditorAction
import com.blankj.utilcode.util.KeyboardUtils
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringSystem
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.joanfuentes.hintcase.ContentHolder
import com.joanfuentes.hintcase.ContentHolderAnimator
import com.joanfuentes.hintcase.HintCase
import com.joanfuentes.hintcase.RectangularShape
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeInContentHolderAnimator
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeOutContentHolderAnimator
import com.joanfuentes.hintcaseassets.hintcontentholders.SimpleHintContentHolder
import com.joanfuentes.hintcaseassets.shapeanimators.FadeInShapeAnimator
import com.joanfuentes.hintcaseassets.shapeanimators.FadeOutShapeAnimator
import io.intercom.android.sdk.Intercom
import io.sentry.Sentry
import java.lang.ref.WeakReference
import java.util.Stack
import net.steamcrafted.materialiconlib.MaterialIconView
import timber.log.Timber

class LoginActivity : MntActivity(), LoginService.View {

    /**
     * Set by mostrarListaFiliais so that dismissDialogFragment can close the picker later; it
     * stays null until the picker has been shown once.
     */
    private var pickerDialogFragment: BranchPickerDialogFragment? = null

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance and outlives a
         * recreated activity within the same process; asyncPlaySound guards it by synchronizing on
         * the companion.
         */
        private var countSounds = 0
        private var demoEmail: String = "demo@company.example"
        private var demoPassword: String = "DEMO_PASSWORD_PLACEHOLDER"
    }

    private val springSystem: SpringSystem = SpringSystem.create()
    /**
     * Recorded on each attempt and copied into AppPreferences.isDemo; navigateToHome reports it to
     * Sentry as an extra.
     */
    private var hasRequestedDemo = false
    /**
     * Hints are popped one at a time by nextHint; this is null only until buildHints runs in
     * onCreate.
     */
    private var hints: Stack<HintCase>? = null
    private val bounceEffect = BounceEffect()
    private lateinit var scaleSpring: Spring
    override val layoutId: Int?
        get() = R.layout.activity_login
    override val viewContext: Context
        get() = this

    override fun hideActionBar(): Boolean {
        return true
    }

    /**
     * Order matters here. The spring must exist before onResume adds its listener, and cacheInfos
     * runs last because it may start a login immediately, so hints and click listeners must
     * already be in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Intercom.client().registerUnidentifiedUser()
        initializeSpringSystem()
        // Local data is cleared every time the login screen is created, before any new login
        // starts.
        Util.clearDatabase()
        // Focus starts on the logo rather than on a text field.
        findViewById<ImageView>(R.id.logo).requestFocus()
        buildHints()
        setupListeners()
        cacheInfos()
    }

    /**
     * Prefills the alias and user fields from saved preferences, then either logs in at once or
     * arms the password toggle.
     */
    private fun cacheInfos() {
        val emailToBranch = intent.getStringExtra("emailToBranch")
        val passwordToBranch = intent.getStringExtra("passwordToBranch")
        AppPreferences.shared().run{
            // An empty saved alias, which is what a demo login stores, leaves the field untouched.
            mingleAlias?.let { if (it.isNotEmpty()) findViewById<EditText>(R.id.nickNameMingle).setText(it) }
            userLoginCache?.let{findViewById<EditText>(R.id.user).setText(it)}
        }
        // When both extras arrive, they override the cached user and the login runs without user
        // input; if only one is present, neither is used.
        if (emailToBranch != null && passwordToBranch != null){
            findViewById<EditText>(R.id.user).setText(emailToBranch)
            findViewById<TextInputEditText>(R.id.password).setText(passwordToBranch)
            onLoginClick()
        }
        else {
            // Turns the visibility toggle back on once the user returns to the field, after
            // setPasswordError has turned it off. This listener is set only when no automatic
            // login happens.
            findViewById<TextInputEditText>(R.id.password).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) findViewById<TextInputLayout>(R.id.passwordContainer)
                    .isPasswordVisibilityToggleEnabled = true
            }
        }

    }

    /**
     * Called on every attempt that has internet, before the server replies, so a failed login
     * still caches the typed user and alias.
     */
    fun saveNickName(userlogin: String, aliasMingle: String){
        AppPreferences.shared().run {
            userLoginCache = userlogin
            mingleAlias = aliasMingle
        }

    }

    private fun setupListeners() {
        findViewById<MaterialIconView>(R.id.help).setOnClickListener { onClickHelp() }
        findViewById<Button>(R.id.demoButton).setOnClickListener { onDemoClick() }
        findViewById<Button>(R.id.loginButton).setOnClickListener { onLoginClick() }
        // The request code 150 is not checked in onActivityResult.
        findViewById<ImageView>(R.id.mingleQrCode).setOnClickListener {
            startActivityForResult(
                Intent(
                    this,
                    BarcodeReadActivity::class.java
                ), 150
            )
        }
        // Hides the demo button while the soft keyboard is visible; the listener is removed in
        // onDestroy.
        KeyboardUtils.registerSoftInputChangedListener(this) { height -> findViewById<Button>(R.id.demoButton).visibility =
            if (KeyboardUtils.isSoftInputVisible(this)) View.GONE else View.VISIBLE }
    }

    /**
     * Any returned intent carrying a "value" extra fills the alias field, whatever its request or
     * result code. Null data or a missing extra leaves the field as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = data?.getStringExtra("value")
        result?.let { findViewById<EditText>(R.id.nickNameMingle).setText(it) }
    }

    /**
     * Only the Done action triggers a login; returning false for other actions lets the editor
     * handle them.
     */
    @OnEditorAction(R.id.password)
    fun onPasswordEdit(actionId: Int): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onLoginClick()
            hideSoftKeyboard()
            return true
        }
        return false
    }

    /**
     * The view stays attached across onStop and is detached only in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        LoginService.attachView(this)
    }

    override fun onDestroy() {
        LoginService.detachView()
        KeyboardUtils.unregisterSoftInputChangedListener(this);
        super.onDestroy()
    }

    private fun onClickHelp() {
        trackEvent(TrackerEvent.HAS_CLICKED_HELP)
        hideSoftKeyboard()
        nextHint()
    }

    /**
     * Hints are pushed in reverse of the order they are shown, so popping yields the user field,
     * then password, then the keep-connection checkbox, then the demo button.
     */
    private fun buildHints() {
        val hints = Stack<HintCase>()
        hints.push(buildHint(findViewById<Button>(R.id.demoButton), R.string.demo_hint))
        hints.push(
            buildHint(
                findViewById<CheckBox>(R.id.keepConnectionCheckbox),
                R.string.keep_connection_hint
            )
        )
        hints.push(buildHint(findViewById<TextInputEditText>(R.id.password), R.string.password_hint))
        hints.push(buildHint(findViewById<EditText>(R.id.user), R.string.user_hint))
        this.hints = hints
    }

    /**
     * Each hint highlights its target with a rectangle drawn over the whole window, and fades its
     * text and shape in and out.
     */
    private fun buildHint(target: View, stringResId: Int): HintCase {
        val hintCase = HintCase(window.decorView).setTarget(
            target,
            RectangularShape(),
            false
        ).setShapeAnimators(FadeInShapeAnimator(), FadeOutShapeAnimator()).setHintBlock(
            SimpleHintContentHolder.Builder(this.viewContext)
                .setContentStyle(R.style.hintStyle).setContentText(stringResId).build() as ContentHolder,
            FadeInContentHolderAnimator() as ContentHolderAnimator?,
            FadeOutContentHolderAnimator() as ContentHolderAnimator?
        )
        // Closing a hint shows the next one. The listener removes itself first, so the chain
        // advances only once per hint.
        hintCase.setOnClosedListener {
            hintCase.setOnClosedListener(null)
            nextHint()
        }
        return hintCase
    }

    @Synchronized
    private fun nextHint() {
        val currentHints = this.hints
        // When the last hint closes, the stack is empty, so it is rebuilt without showing
        // anything; the next help click starts again from the user field.
        if (currentHints!!.isEmpty()) {
            buildHints()
        } else {
            currentHints.pop()!!.show()
        }
    }

    /**
     * Uses the fixed demo credentials from the companion object and an empty alias.
     */
    private fun onDemoClick() {
        trackEvent(TrackerEvent.REQUESTED_DEMO)
        hasRequestedDemo = true
        AppPreferences.shared().isDemo = hasRequestedDemo
        loginAttempt(demoEmail, demoPassword)
    }

    /**
     * Shared by the normal and demo logins. With no connection, only a toast appears and nothing
     * is saved or sent.
     */
    private fun loginAttempt(userlogin: String, password: String, nickname : String = ""){
        // The last sync marker is cleared even when there is no connection.
        Util.clearLastSync()
        if (hasInternet()) {
            hideKeyboard()
            showProgressDialog(getString(R.string.checking_data))
            saveNickName(userlogin, nickname)
            LoginService.shared()
                .loginPortal(userlogin, password, nickname)
        } else {
            toast(getString(R.string.no_internet_connection))
        }
    }

    /**
     * Reads the three fields as typed, with no trimming or empty checks. LoginService answers bad
     * input through onUsernameError or onPasswordError.
     */
    private fun onLoginClick() {
        hasRequestedDemo = false
        AppPreferences.shared().isDemo = hasRequestedDemo
        loginAttempt(
            findViewById<EditText>(R.id.user).text.toString(),
            findViewById<TextInputEditText>(R.id.password).text.toString(),
            findViewById<EditText>(R.id.nickNameMingle).text.toString()
        )

    }

    private fun initializeSpringSystem() {
        this.bounceEffect.setView(findViewById<ImageView>(R.id.logo))
        this.scaleSpring = springSystem.createSpring()

        setLogoTouchEvent()
    }

    /**
     * The listener returns true, consuming every touch on the logo. A press pushes the spring
     * toward 1, and a release or cancel pushes it back toward 0.
     */
    private fun setLogoTouchEvent() {
        findViewById<ImageView>(R.id.logo).setOnTouchListener { v, event ->
            v.performClick()
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    scaleSpring.endValue  = 1.0
                    // A sound starts on each press, not on release.
                    asyncPlaySound()
                }
                MotionEvent.ACTION_UP -> scaleSpring.endValue  = 0.0
                MotionEvent.ACTION_CANCEL -> scaleSpring.endValue  = 0.0
            }
            true
        }
    }

    /**
     * Each tap starts a new thread, so rapid taps can play overlapping sounds.
     */
    private fun asyncPlaySound() {
        val thread = Thread {
            // Once the tap counter reaches 100, an alternative sound plays and the counter restarts
            val count = synchronized(LoginActivity) {
                // also returns the value from before the update. Taps read 0, 1, up to 100, and
                // the tap that reads 100 resets the counter to 0, so the alternative sound plays
                // on the 101st tap and every 101 taps after that.
                countSounds.also {
                    countSounds = when {
                        countSounds == 100 -> 0
                        else -> countSounds.inc()
                    }
                }
            }
            val mediaPlayer = MediaPlayer.create(
                viewContext, when {
                    count == 100 -> {
                        trackEvent(TrackerEvent.FOUND_EASTER_EGG)
                        R.raw.jessica
                    }
                    else -> R.raw.bubble
                }
            )
            val weakMediaPlayer = WeakReference(mediaPlayer)
            try {
                weakMediaPlayer.get()?.run {
                    // The player is reset and released when playback completes or an error is
                    // reported.
                    this.setOnCompletionListener {
                        it.reset()
                        it.release()
                    }
                    this.setOnErrorListener { mediaPlayer, what, extra ->
                        mediaPlayer.stop()
                        mediaPlayer.reset()
                        mediaPlayer.release()
                        true
                    }
                    this.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    this.start()
                }

            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        thread.start()
    }

    private fun keepConnection(): Boolean {
        return findViewById<CheckBox>(R.id.keepConnectionCheckbox).isChecked
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Paired with onPause, so BounceEffect receives the spring's updates only while the activity
     * is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        this.scaleSpring.addListener(bounceEffect)
    }

    override fun onPause() {
        super.onPause()
        this.scaleSpring.removeListener(bounceEffect)
    }

    /**
     * Resizes the logo on rotation: landscape uses 100dp and portrait 150dp, converted to pixels.
     * For example, 150dp at a density of 2.0 gives 300 px.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        val r = resources
        val displayMetrics = r.displayMetrics
        val smallSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            150f, displayMetrics
        )
        val largeSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            100f, displayMetrics
        )
        val layoutParams = findViewById<ImageView>(R.id.logo).layoutParams
        layoutParams.height = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            largeSize.toInt()
        } else {
            smallSize.toInt()
        }
        findViewById<ImageView>(R.id.logo).requestLayout()
    }

    /**
     * Reuses the single lazily created dialog and only replaces the message if it is already
     * showing; failures are logged instead of thrown.
     */
    override fun showProgressDialog(message: String) {
        try {
            progressDialog.setMessage(message)
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
        } catch (ex: Throwable) {
            Timber.e(ex, "Error with dialog")
        }
    }

    private fun hideProgress(){
        try {
            if (progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        } catch (ex: Throwable) {
            Timber.e(ex, "Error with dialog")
        }
    }


    override fun showAlert(message: String) {
        super<LoginService.View>.showAlert(message)
    }

    override fun toast(stringResId: Int) {
        super<LoginService.View>.toast(stringResId)
    }

    override fun toast(message: String) {
        super<LoginService.View>.toast(message)
    }

    /**
     * Created on first use; it is not cancelable, so it stays up until hideProgress dismisses it.
     */
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this).apply {
            setTitle(getString(R.string.processing))
            isIndeterminate = true
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
        }
    }

    private fun setUsernameError(){
        findViewById<EditText>(R.id.user).error = getString(R.string.username_error)
    }

    /**
     * The toggle is turned off while the error shows, and the password field's focus listener
     * turns it back on.
     */
    private fun setPasswordError(){
        findViewById<TextInputLayout>(R.id.passwordContainer).isPasswordVisibilityToggleEnabled = false
        findViewById<TextInputEditText>(R.id.password).error = getString(R.string.password_error)
    }

    /**
     * Reached through onBranchSelectedSuccess. updateLastAccess runs on its own thread so it does
     * not hold up the move to MainActivity.
     */
    override fun navigateToHome(loginModel: LoginModel) {
        Sentry.setExtra("demo", hasRequestedDemo.toString())
        Thread {
            LoginService.shared().updateLastAccess()
                }.start()
        showProgressDialog(getString(R.string.processing_packages))
        // Whether the session is kept is read from the checkbox at this point, not when the login
        // started.
        LoginService.shared().saveNewUser(keepConnection())
        goToMain()

    }

    private fun clearPassword(){
        findViewById<TextInputEditText>(R.id.password).setText("")
    }

    override fun onUsernameError() {
        setUsernameError()
        hideProgress()
    }

    override fun onPasswordError() {
        setPasswordError()
        hideProgress()
    }

    override fun showApitotvs(count: Int) {
        showProgressDialog("Listando filiais Totvs ($count)...")
    }

    override fun noBranchPermission() {
        hideProgress()
        showErrorAlert(getString(R.string.error), "Usuário não possui filial com permissão de acesso. ")
    }

    /**
     * The branch count decides the next step: none shows an error, more than one opens a picker,
     * and exactly one is selected by index 0 without asking.
     */
    override fun onLoginSuccess(model: LoginModel) {
        when {
            model.branches.isEmpty() -> {
                showNoBranchForUser()
            }
            model.branches.size > 1 -> {
                openBranchSelectionDialog(model)
            }
            else -> {
                LoginService.shared().selectBranch(0)
            }
        }
    }

    /**
     * Hides the progress dialog before showing the picker fragment, and keeps a reference for
     * dismissDialogFragment.
     */
    override fun mostrarListaFiliais() {
        hideProgress()
        val fragment = BranchPickerDialogFragment()
        fragment.show(supportFragmentManager, "Escolha uma filial para acesso")
        pickerDialogFragment = fragment
    }

    override fun dismissDialogFragment() {
        pickerDialogFragment?.dismiss()
    }

    override fun portalGetFilters(loginModel: LoginModel) {
        showProgressDialog("Buscando filtros...")
        LoginService.shared().getFilters()
    }

    override fun onBranchSelectedSuccess(loginModel: LoginModel) {
        navigateToHome(loginModel)
    }

    fun showTDNDoc() {
        val tdnIntent = Intent(Intent.ACTION_VIEW, ExternalLinks.TDN_NO_BRANCHES)
        startActivity(tdnIntent)
    }

    override fun showNoBranchForUser() {
        hideProgress()
        showErroWithDetails(
            getString(R.string.error),
            getString(R.string.no_branch_for_user),
            onShowLink = { showTDNDoc() })
    }

    override fun openBranchSelectionDialog(model: LoginModel) {
        val branchAdapter = BranchAdapter(this, model.branches)

        // Cancelling the picker counts as a failed login and clears the session; choosing a row
        // passes its position to LoginService.
        AlertDialog.Builder(this)
            .setOnCancelListener({ didFailAll() })
            .setIcon(R.drawable.ic_domain_black_24dp)
            .setTitle(R.string.select_branch)
            .setAdapter(branchAdapter) { dialog, which ->
                LoginService.shared().selectBranch(which)
            }.create().show()
    }

    override fun updateProgress(string: String) {
        showProgressDialog(string)
    }

    override fun onGenericError(message: String) {
        hideProgress()
        showErrorAlert(getString(R.string.error), message)
    }

    /**
     * The password is cleared before the alert, so the user must type it again; onFilterError does
     * the same.
     */
    override fun onAuthError(message: String) {
        clearPassword()
        onGenericError(message)
    }

    override fun onFilterError(message: String) {
        clearPassword()
        onGenericError(message)
    }

    /**
     * Undoes a partial login: it clears the session, hides the progress dialog and returns
     * Intercom to an unidentified user, as onCreate does.
     */
    fun didFailAll(){
        clearDBAndRegisterDetach()
        hideProgress()
        Intercom.client().registerUnidentifiedUser()
        SessionService.clearSession()
    }

    private fun clearDBAndRegisterDetach() {
        SessionService.clearSession()
    }

    /**
     * Tracks the login when a current user exists, opens MainActivity with the cameFromLogin extra
     * and closes this screen.
     */
    private fun goToMain() = try {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra("cameFromLogin", true)
        val user = SessionService.currentUser()
        val currentBranch = SessionService.currentBranch()
        user?.let { this.trackLoginEvent(currentBranch, it) }
        openActivity(mainIntent, false)
        finish()
    } catch (ex: Exception) {
        // Any failure is rethrown as a plain Exception whose message is a fixed prefix followed by
        // the original message, or the prefix alone when that message is null or empty.
        throw java.lang.Exception(
            "Erro ao realizar login. " + if (ex.message.isNullOrEmpty()
            ) ""
            else ex.message
        )
    }finally {
        // The progress dialog is hidden whether or not the navigation succeeded.
        hideProgress()
    }

    /**
     * Shows the same no-branch error and documentation link as showNoBranchForUser.
     */
    override fun usuarioSemFilial() {
        hideProgress()
        showErroWithDetails(
            getString(R.string.error),
            getString(R.string.no_branch_for_user),
            onShowLink = { showTDNDoc()
            })    }
}
