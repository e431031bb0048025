package br.com.lorratia.mnt.business.interactor

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import br.com.lorratia.mnt.Global
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.api.model.ApiTotvs
import br.com.lorratia.mnt.api.model.Branch
import br.com.lorratia.mnt.api.model.ExcludeDeviceModel
import br.com.lorratia.mnt.api.model.FilialProtheus
import br.com.lorratia.mnt.api.model.LastAccessModel
import br.com.lorratia.mnt.api.model.LoginEnterpriseModel
import br.com.lorratia.mnt.api.model.LoginModel
import br.com.lorratia.mnt.api.model.asCurrentBranch
import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.exception.MntPortalOfflineException
import br.com.lorratia.mnt.business.model.exception.MntRemoteConnectionException
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.business.util.getAppVersion
import br.com.lorratia.mnt.business.util.mingleAuthentication
import br.com.lorratia.mnt.business.util.saveMingleAlias
import br.com.lorratia.mnt.core.MntViewInterface
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.libs.mapObject
import br.com.lorratia.mnt.sync.model.Filter
import br.com.lorratia.mnt.sync.model.PortalPermission
import br.com.lorratia.mnt.sync.model.User
import com.google.gson.Gson
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.realm.Realm
import io.sentry.Sentry
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The constructor is private, so the single instance is created through init and reached through
 * shared.
 */
class LoginService private constructor(private val context: Global) {

    /**
     * Set by posEscolherFilial and sent with branchId as the tenantId header, for example
     * "01,0101", by the version and loginV2 gateway requests, so a branch must be chosen before
     * those requests.
     */
    private var enterpriseId = ""
    private var branchId = ""
    /**
     * Bound to the main looper so callbacks raised on worker threads reach the view on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Assigned only in loginPortal. Any member that reads it before the first loginPortal call
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var model: LoginModel

    companion object {
        /**
         * The view and the instance live in the companion, so at most one view receives callbacks
         * at a time. While it is null, every view?.… callback is silently skipped.
         */
        private var view: View? = null
        private var service: LoginService? = null

        fun detachView() {
            view = null
        }

        fun attachView(view: View) {
            LoginService.view = view
        }

        fun init(application: Global) {
            service = LoginService(application)
        }

        fun shared(): LoginService {
            // init must run first. Otherwise every caller gets IllegalArgumentException.
            return service ?: throw IllegalArgumentException("Login service not initialized")
        }

    }

    /**
     * Appends the method name and a trailing slash to portalAddress, so getMethodUrl("LastAccess")
     * + id gives portalAddress + "LastAccess/" + id.
     */
    private fun getMethodUrl(method: String) = "${AppPreferences.shared().portalAddress}$method/"

    fun loginPortal(userlogin: String, password: String, nickname: String = "") {

        // A username made only of spaces is rejected, while the password check only rejects an
        // empty string, so a password of spaces passes on to the portal.
        if (userlogin.isBlank()) {
            view?.onUsernameError()
            return
        }

        if (password.isEmpty()) {
            view?.onPasswordError()
            return
        }

        // Each login replaces the model, discarding everything gathered by a previous attempt.
        model = LoginModel(
            enterprise = LoginEnterpriseModel(),
            password = password,
            userLogin = userlogin,
            nickname = nickname,
        )

        // Returns at once. Results arrive later through the view callbacks.
        Thread { acessarPortal() }.start()

    }

    /**
     * Sends the portal credentials and, if the portal reports no error and checkLoginType
     * succeeds, continues to Mingle authentication. A response with hasError true becomes an
     * MntBusinessException whose portal message is what the user sees.
     */
    private fun acessarPortal() {
        Thread {
            val request = montaRequisicaoPortal(context)
            try {
                getResponseBody(request).apply {
                    if (JSONObject(this).getBoolean("hasError")) throw MntBusinessException(
                        JSONObject(this).getString("message")
                    )
                    if (checkLoginType(JSONObject(this))) posPortal()
                }
            } catch (e: Exception) {
                errorMNTNG(
                    e.message.orEmpty(),
                    "Erro desconhecido ao acessar portal mobile."
                )
            }

        }.start()
    }

    /**
     * Fetches the filters of the selected branch, replaces the stored Filter rows, and then tells
     * the view the branch is ready. It needs model.branch, so selectBranch must have run first.
     */
    fun getFilters() {
        getBranchFilters({
            updateFilters(it)
            handler.post {
                view?.onBranchSelectedSuccess(model)
            }
        }, {
            // A business error goes to the filter-specific callback. Every other error is shown as
            // generic.
            if (it.code == MntError.BUSINESS_ERROR) handler.post { view?.onFilterError(it.message) }
            else handler.post { view?.onGenericError(it.message) }
        })

    }

    /**
     * Copies the chosen branch's fields into the model and stores it as the current branch. A
     * position outside model.branches throws IndexOutOfBoundsException.
     */
    fun selectBranch(position: Int) {
        model.branches[position].apply {
            model.run {
                branch = this@apply.code
                localization = this@apply.localization
                speciality = this@apply.speciality
                specialties = this@apply.specialties
                workerName = this@apply.workerName
                workerCode = this@apply.workerCode
                protheusEnterprise = this@apply.enterpriseCode
                this.position = position
            }
            saveSelectedBranch(this)
        }

        // Portal logins still need branch filters, so the view is asked to fetch them. Other
        // logins finish branch selection here.
        if (model.usePortalToLogin) view?.portalGetFilters(model)
        else view?.onBranchSelectedSuccess(model)
    }

    /**
     * Opens and closes its own Realm instance around a single write transaction.
     */
    private fun saveSelectedBranch(branch: Branch) {
        Realm.getDefaultInstance().apply {
            executeTransaction { realm -> realm.copyToRealm(branch.asCurrentBranch()) }
            close()
        }
    }

    /**
     * Deletes every stored User before inserting the one built from the model, so at most one User
     * row remains after the commit.
     */
    fun saveNewUser(keepConnection: Boolean) {
        Realm.getDefaultInstance().apply {
            where(User::class.java).findAll().also {
                beginTransaction(); it.deleteAllFromRealm()
                copyToRealm(User().fromModel(model, keepConnection))
                commitTransaction()
                close()
            }
        }
    }


    /**
     * With no branches the user is told so. With exactly one branch it is chosen without asking.
     * With more, the view shows the list and is expected to hand the choice back through
     * posEscolherFilial.
     */
    private fun escolherUmaFilial() {
        if (model.enterpriseBranches.isEmpty()) {
            view?.usuarioSemFilial()
        } else if (model.enterpriseBranches.size == 1) posEscolherFilial(model.enterpriseBranches[0])
        else handler.post {
            view?.updateProgress("Selecione a filial para acesso...")
            view?.mostrarListaFiliais()
        }
    }

    /**
     * Builds the gateway loginV2 request. The version header comes from the installed package's
     * versionName.
     */
    private fun montaRequisicaoProtheus(): Request {
        val asp = AppPreferences.shared()
        val builder = Request.Builder()
        val url = "${asp.gatewayAddress}gateway/${asp.setId}/mntng/loginV2"
        try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName
            builder.url(url)
                .addHeader("version", version)
                .addHeader("user", model.userLogin)
                .addHeader("Authorization", "Bearer " + asp.accessToken)
                .addHeader("tenantId", "$enterpriseId,$branchId").apply {
                    addHeader("usePortalToLogin", model.usePortalToLogin.toString())
                    if (model.usePortalToLogin) {
                        // Each portal permission key becomes a header with value "true". OkHttp's
                        // header() replaces an earlier header of the same name, so duplicate keys
                        // yield one header.
                        model.permissionsList.forEach { header(it.key, "true") }
                    }
                }
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao montar cabeçalho de requisição")
        }
        return builder.build()
    }

    /**
     * Entry point after a branch is chosen, whether automatically or from the dialog. It records
     * the branch for the tenantId header and starts the version check.
     */
    fun posEscolherFilial(selecionada: FilialProtheus) {
        view?.dismissDialogFragment()
        enterpriseId = selecionada.enterpriseCode
        branchId = selecionada.branchCode
        handler.post { view?.updateProgress("Buscando informações da filial: $enterpriseId/$branchId") }
        buscaVersaoWsNoProtheus()
    }

    /**
     * A hasError flag makes this throw, and the caller in infosFilialProtheus reports the message.
     * Otherwise the data array is parsed into branches and the login is finalized.
     */
    private fun checkInfosFilial(json: JSONObject) {
        json.also {
            if (it.optBoolean("hasError", false)) {
                throw Exception(it.optString("message", "Erro desconhecido ao buscar informações da filial"))
            }
            handler.post { view?.updateProgress("Aguarde") }
            try {
                getBranches(json.getJSONArray("data"))
                gravarDadosAcionaSync()
            } catch (e: Exception) {
                errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao converter informações recebidas.")
            }
        }
    }

    /**
     * Final login step, run in order: resolve permissions, point webserviceAddress at the gateway,
     * record the ws version, replace stored permissions, delete local files, register the device,
     * and notify success.
     */
    private fun gravarDadosAcionaSync() {
        try {
            handler.post { view?.updateProgress("Gravando informações...") }
            if (!model.usePortalToLogin) {
                // For non-portal logins the permissions come from the branch, but only when
                // exactly one branch was returned. With more branches, permissionsList keeps its
                // current value.
                if (model.branches.size == 1) {
                    val permissions = model.branches[0].permissions.map { PortalPermission().apply { key = it } }
                    model.permissionsList = permissions
                }
            }
            // Later web service calls use gatewayAddress + "gateway/" + setId + "/mntng" as their
            // base address.
            AppPreferences.shared().webserviceAddress =
                "${AppPreferences.shared().gatewayAddress}gateway/${AppPreferences.shared().setId}/mntng"

            setEnvFromRemoteVersion(model.versionWs)
            updatePermissions(model.permissionsList)
            FilesUtil.shared().deleteAllFiles(context)
            attachDevice()
            handler.post { view?.onLoginSuccess(model) }
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao gravar retorno Protheus.")
        }
    }

    /**
     * Network failures, including reading the body, surface as MntPortalOfflineException. A
     * non-2xx status becomes an Exception whose message is built by getError from the error body.
     */
    private fun getResponseBody(request: Request): String {
        try {
            val response = client.newCall(request).execute()
            if (response == null) throw MntRemoteConnectionException()
            return if (response.isSuccessful) response.body()!!.string()
            else throw Exception(getError(response.body()!!.string()))
        } catch (e: IOException) {
            throw MntPortalOfflineException()
        }
    }

    /**
     * Unlike getResponseBody, this ignores the error body. Any 4xx status, for example 403, gives
     * "Acesso não autorizado, código erro: 403", and any other failure status gives a generic
     * message.
     */
    private fun getResponseProtheus(request: Request): String {
        try {
            val response = client.newCall(request).execute()
            if (response == null) throw MntRemoteConnectionException()
            if (!response.isSuccessful) {
                val code = response.code()
                if (code in 400..499) {
                    throw Exception("Acesso não autorizado, código erro: $code")
                } else {
                    throw Exception("Erro desconhecido ao acessar Protheus")
                }
            }
            return response.body()!!.string()
        } catch (e: IOException) {
            throw MntPortalOfflineException()
        }
    }

    /**
     * Null fields are sent as empty strings, and the model id is appended to the ExcludeDevice
     * URL. Only failures of type MntError are caught and printed.
     */
    fun detachDevice(model: ExcludeDeviceModel) {
        val body = FormBody.Builder()
            .add("deviceid", model.deviceId.orEmpty())
            .add("username", model.username.orEmpty())
            .add("token", model.token.orEmpty())
            .build()

        Thread {
            val request = Request.Builder()
                .post(body)
                .url(getMethodUrl("ExcludeDevice") + model.id)
                .build()
            try {
                getResponseBody(request)
            } catch (e: MntError) {
                e.printStackTrace()
            }
        }.start()
    }

    private fun attachDevice() {
        // Device registration only applies to portal logins. Otherwise it returns without a
        // request.
        if (!model.usePortalToLogin) return
        val body = FormBody.Builder()
            .add("deviceid", Util.getDeviceId(context))
            .add("version", Util.getDeviceVersion())
            .add("devicemodel", Util.getDeviceModel())
            .add("username", model.userLogin)
            .add("token", model.token)
            .build()

        Thread {
            val request = Request.Builder()
                .post(body)
                .url(getMethodUrl("IncludeDevice") + model.enterprise.email)
                .build()
            try {
                getResponseBody(request)
            } catch (e: MntError) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Runs the request on the calling thread with a blocking call, so it must not be called on the
     * Android main thread. Non-portal logins skip it entirely.
     */
    fun updateLastAccess() {
        if (model.usePortalToLogin) {
            val lastAccess = LastAccessModel(
                model.userLogin,
                Transformer.toProtheusDate(Date()),
                model.enterprise.email,
                model.token
            )
            val body = FormBody.Builder()
                .add("username", lastAccess.username)
                .add("datetime", lastAccess.datetime)
                .add("token", lastAccess.token)
                .build()
            val request = Request.Builder()
                .post(body)
                .url(getMethodUrl("LastAccess") + lastAccess.id)
                .build()
            try {
                getResponseBody(request)
            } catch (e: MntError) {
                Timber.e(e)
            }
        }
    }

    /**
     * The results go to the callbacks on the worker thread, so callers post to the handler
     * themselves. A JSONException is only logged, so neither callback fires in that case.
     */
    private fun getBranchFilters(onSuccess: (JSONObject) -> Unit, onError: (MntError) -> Unit) {
        val body = FormBody.Builder()
            .add("enterpriseCode", model.enterprise.cnpj)
            .add("protheusEnterprise", model.protheusEnterprise)
            .add("branchCode", model.branch!!)
            .add("username", model.userLogin)
            .add("token", model.token)
            .build()

        Thread {
            val request = Request.Builder()
                .url(getMethodUrl("GetBranchFilters"))
                .post(body)
                .build()
            try {
                getResponseBody(request).also {
                    if (JSONObject(it).getBoolean("hasError")) {
                        throw MntBusinessException(JSONObject(it).getString("message"))
                    }
                    // Only data.filters is passed on, and updateFilters reads both its per-key
                    // entries and its three boolean flags.
                    onSuccess(JSONObject(it).getJSONObject("data").getJSONObject("filters"))
                }
            } catch (e: JSONException) {
                Timber.e("Failed in get branch filters")
            } catch (e: MntError) {
                onError(e)
            }

        }.start()

    }

    /**
     * Records the ws version in preferences, the Intercom user and the Sentry context. Failures
     * are logged and captured, not rethrown, so the login goes on.
     */
    private fun setEnvFromRemoteVersion(wsVersion: String) {
        val asp = AppPreferences.shared()
        try {
            asp.wsVersion = wsVersion
            Intercom.client().updateUser(
                UserAttributes.Builder().withCustomAttribute("wsVersion", wsVersion)
                    .build()
            )
            Sentry.setExtra("wsVersion", wsVersion)
        } catch (e: Exception) {
            Sentry.captureException(e)
            Timber.d(e, "Exception at setEnvFromRemoteVersion")
            when (e) {
                is SocketTimeoutException, is ConnectException -> null
                else -> Sentry.captureException(e)
            }
        }
    }

    /**
     * Uses userAuth, password and aliasMingle as set by checkLoginType or loginUsingPortal. Only a
     * true authentication result moves on to the paged branch search.
     */
    private fun posPortal() {
        try {
            handler.post { view?.updateProgress("Autenticação Mingle...") }
            val userAuth = model.userAuth
            val password = model.password
            val nickName = model.aliasMingle

            if (mingleAuthentication(userAuth, password, nickName)) {
                buscarFiliaisApiTotvs()
            }
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro na autenticação.")
        }
    }

    /**
     * Reads data.ws from the version endpoint into the model and preferences. A non-portal login
     * is stopped with a message when FeatureSupportService reports no migration support. Otherwise
     * it goes on to the branch information request.
     */
    private fun buscaVersaoWsNoProtheus() {
        handler.post { view?.updateProgress("Verificando versão do web service...") }
        val builder = Request.Builder()
        val asp = AppPreferences.shared()
        builder.url("${asp.gatewayAddress}gateway/${asp.setId}/mntng/version")
            .addHeader("Authorization", "Bearer " + asp.accessToken)
            .addHeader("tenantId", "$enterpriseId,$branchId")
        Thread {
            try {
                getResponseProtheus(builder.build()).also {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.getBoolean("hasError")) {
                        errorMNTNG(jsonObject.getString("message"), "Erro desconhecido ao verificar versão do ws")
                    }
                    val version = jsonObject.getJSONObject("data").getString("ws")
                    model.versionWs = version
                    AppPreferences.shared().wsVersion = model.versionWs
                    if (!model.usePortalToLogin && !FeatureSupportService.hasSupportMigration()) {
                        val versionError =
                            "O ambiente Protheus está desatualizado! Entre em contado com o administrador do sistema.\n\nVersão do ws: " +
                                    AppPreferences.shared().wsVersion
                        throw Exception(versionError)
                    }
                    infosFilialProtheus()
                }
            } catch (e: JSONException) {
                errorMNTNG(e.message ?: "", "Erro no retorno json")
            } catch (e: Exception) {
                errorMNTNG(e.message ?: "", "Erro na conexão com o Protheus")
            }
        }.start()

    }

    /**
     * Turns the gateway branch array into model.branches through branchMapper.
     */
    private fun getBranches(jsonArray: JSONArray) {
        try {
            if (jsonArray.length() == 0) {
                val message =
                    "Servidor não retornou informações válidas para a filial. Verifique as permissões de usuário no configurador."
                errorMNTNG("", message)
            }
            // The holder starts empty and is handed to branchMapper. Its final content becomes
            // model.lastAccess only for non-portal logins, because portal logins already took
            // lastAccess from the portal response in loginUsingPortal.
            val lastAccess = Ref.ObjectRef<String>()
            lastAccess.element = ""
            val filiais = jsonArray.mapObject(
                branchMapper(
                    lastAccess
                )
            )
            if (!model.usePortalToLogin) model.lastAccess = lastAccess.element
            model.branches = filiais
        } catch (e: Exception) {
            errorMNTNG(e.message ?: "", "Erro ao receber informações de filiais.")
        }
    }


    /**
     * Replaces every stored PortalPermission with the filtered list in one transaction.
     */
    private fun updatePermissions(permissions: List<PortalPermission>) {
        permissions.filterOutdatedPortalPermission().also { filtered ->
            Realm.getDefaultInstance().apply {
                where(PortalPermission::class.java).findAll().also {
                    beginTransaction()
                    it.deleteAllFromRealm()
                    copyToRealm(filtered)
                    commitTransaction()
                    close()
                }
            }
        }
    }

    /**
     * When location support is absent, entries matching the four location keys are removed from a
     * copy. The caller's list is left unchanged.
     */
    private fun List<PortalPermission>.filterOutdatedPortalPermission() =
        toMutableList().apply {
            if (!FeatureSupportService.hasSupportForLocation()) {
                removeAll(locationOrderHyphenKey)
                removeAll(locationOrderKey)
                removeAll(locationSsHyphenKey)
                removeAll(locationSsKey)
            }
        }


    /**
     * Runs in one transaction: existing Filter rows are deleted first, then one row is written per
     * value of each key in filters. A key whose object has values ["A","B"] yields two rows with
     * the same type and alias. A key missing from filters throws a JSONException, which is printed
     * and skipped. The three boolean flags are read without a fallback.
     */
    private fun updateFilters(
        filters: JSONObject,
        keys: List<String> = filterKeys,
        keyProvider: (String) -> String = upperCase
    ) {

        Realm.getDefaultInstance().apply {
            beginTransaction()
            where(Filter::class.java).findAll().deleteAllFromRealm()
            keys.forEach {
                try {
                    filters.getJSONObject(it).also { f ->
                        val values = f.getJSONArray("values")
                        for (index in 0 until values.length()) {
                            copyToRealm(
                                Filter().apply {
                                    type = f.getString("type")
                                    alias = keyProvider(it)
                                    code = values.getString(index)
                                }
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            filters.run {
                saveFiltersuser(
                    getBoolean("onlyThisUser"),
                    getBoolean("onlyUserSpecialties"),
                    getBoolean("onlyUserRelatedRequests")
                )
            }

            commitTransaction()
            close()
        }
    }

    /**
     * The username, password and app version go both into the form body and into headers of the
     * POST to loginv2.
     */
    private fun montaRequisicaoPortal(context: Context): Request {
        val builder = Request.Builder()
        try {
            val version = getAppVersion(context)
            val body = FormBody.Builder()
                .add("username", model.userLogin)
                .add("password", model.password)
                .add("version", version)
                .build()
            builder.url(getMethodUrl("loginv2")).post(body)
                .addHeader("username", model.userLogin)
                .addHeader("password", model.password)
                .addHeader("version", version)
        } catch (e: Exception) {
            errorMNTNG("Erro ao montar requisição para portal: ${e.message}", "Erro ao montar requisição para portal")
        }
        return builder.build()
    }

    /**
     * Fills the model from the portal's data object: enterprise, Mingle alias, token, userAuth,
     * lastAccess, group and permissions. An empty aliasMingle throws an Exception without a
     * message, so the user sees the default text. A non-numeric group id fails in toInt and is
     * reported the same way.
     */
    private fun loginUsingPortal(json: JSONObject) {
        try {
            val data = json.getJSONObject("data")
            val group = data.getJSONObject("group")
            val enterprise = data.getJSONObject("enterprise")
            val configuration = data.getJSONObject("configuration")
            model.apply {
                this.enterprise = LoginEnterpriseModel(
                    fantasyName = enterprise.getString("fantasyName"),
                    cnpj = enterprise.getString("cnpj"),
                    email = enterprise.getString("email")
                )
                aliasMingle = configuration.getString("aliasMingle")
                if (aliasMingle.isEmpty()) throw Exception()
                saveMingleAlias(model.aliasMingle)
                token = data.getString("token")
                userAuth = data.getString("userAuth")
                lastAccess = data.getString("lastAccess")
                groupId = group.getString("id").toInt()
                groupName = group.getString("name")
                email = model.userLogin
                permissionsList = data.getJSONArray("permissions").mapObject(permissionMapper)
            }
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao validar dados")
        }
    }

    /**
     * Shows the page number, then requests it. Each page's callback runs on that request's worker
     * thread, and either asks for the next page, which starts a new thread, or converts the
     * accumulated branches.
     */
    private fun buscarFiliaisApiTotvs(searchPage: Int = 1) {
        handler.post { view?.showApitotvs(searchPage) }
        try {
            // Keeps requesting pages until the API reports no further page
            requestApiTotvs(searchPage) { page, isNext ->
                if (isNext) {
                    buscarFiliaisApiTotvs(page)
                } else {
                    converteFiliais()
                }
            }
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro desconhecido na requisição para Totvs.")
        }

    }

    private fun saveFiltersuser(onlyUser: Boolean, onlySpecial: Boolean, onlyRequest: Boolean) {
        AppPreferences.shared().apply {
            onlyThisUserFilter = onlyUser
            onlyUserSpecialtiesFilter = onlySpecial
            onlyUserRelatedRequestsFilter = onlyRequest
        }
    }

    /**
     * Chooses the login type from the portal flags, which arrive as the strings "true"/"false".
     * Portal login is used only when configUser is "true" and portalMigrated is not. For example,
     * configUser "true" with portalMigrated "false" goes through the portal. Returns true on
     * success. On failure it reports the error and returns false, which keeps acessarPortal from
     * calling posPortal.
     */
    private fun checkLoginType(json: JSONObject): Boolean {
        try {
            val configUser = json.getString("configUser") == "true"
            val portalMigrated = json.getString("portalMigrated") == "true"
            val usePortalLogin = false == portalMigrated && configUser
            val aliasMingle = json.getString("aliasMingle")
            if (usePortalLogin) {
                model.usePortalToLogin = true
                loginUsingPortal(json)
            } else {
                // Without a nickname, a migrated user takes the alias returned by the portal
                if (model.nickname.isBlank()) {
                    // With configUser "true", portalMigrated "true", an empty alias and a blank
                    // nickname, neither branch applies, so the nickname and therefore aliasMingle
                    // stay blank.
                    if (portalMigrated && aliasMingle.isNotEmpty()) model.nickname = aliasMingle
                    else if (!configUser) throw Exception("Usuário não encontrado! Para ambiente Protheus na release 12.1.2310 é necessário informar o campo 'Alias Mingle' para realizar o login!")
                }
                // For this login type the login name itself is used as userAuth for Mingle.
                model.run {
                    usePortalToLogin = false
                    userAuth = userLogin
                    this.aliasMingle = nickname
                }
            }

            return true
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao validar dados !")
        }
        return false
    }

    /**
     * Requests one page of up to 350 branches and appends its items to model.tempTotvs, so the
     * pages accumulate across the recursion. An empty page is reported as no permission. A first
     * item without a code raises a business error. Otherwise success gets the next page number and
     * the hasNext flag: page 1 with hasNext true calls success(2, true).
     */
    private fun requestApiTotvs(searchPage: Int, success: (Int, Boolean) -> Unit) {
        val asp = AppPreferences.shared()
        val url = "${asp.gatewayAddress}gateway/${asp.setId}/api/framework/environment/v1/branches"

        Thread {
            val request = Request.Builder()
                .header("setId", asp.setId.orEmpty())
                .header("page", searchPage.toString())
                .header("pagesize", "350")
                .header("Authorization", "Bearer " + asp.accessToken)
                .get()
                .url(url)
                .build()

            try {
                getResponseBody(request).also {
                    val totvs = Gson().fromJson(it, ApiTotvs::class.java)
                    if (totvs.items.isEmpty())
                        errorMNTNG(context.getString(R.string.no_permission), "")
                    else {
                        totvs.items.map { temp -> model.tempTotvs.add(temp) }
                        if (totvs.items[0].code != null) success(searchPage + 1, totvs.hasNext)
                        else
                            throw MntBusinessException("Nenhuma filial configurada para este usuário.")
                    }
                }
            } catch (e: Exception) {
                errorMNTNG(e.message.orEmpty(), "Erro desconhecido na requisição de filiais Totvs.")
            }
        }.start()
    }

    /**
     * Builds the branch list from every accumulated item, using "description / title" as the
     * label, for example "Matriz / Filial 01". A null code becomes an empty string.
     */
    private fun converteFiliais() {
        try {
            model.enterpriseBranches = ArrayList<FilialProtheus>().apply {
                model.tempTotvs.map {
                    add(FilialProtheus(it.enterpriseGroup, it.code.orEmpty(), it.description, it.title, "${it.description} / ${it.title}"))
                }
            }
            escolherUmaFilial()
        } catch (e: Exception) {
            errorMNTNG(e.message.orEmpty(), "Erro após retorno requisição de filiais Protheus. ")
        }
    }

    /**
     * The request is built on the calling thread, so its headers capture the current enterpriseId,
     * branchId and model permissions. Only the network call runs on the new thread.
     */
    private fun infosFilialProtheus() {
        val requisition = montaRequisicaoProtheus()
        Thread {
            try {
                checkInfosFilial(JSONObject(getResponseBody(requisition)))
            } catch (e: Exception) {
                errorMNTNG(e.message.orEmpty(), "Erro desconhecido ao realizar autenticação Protheus")
            }
        }.start()
    }

    /**
     * Posts to the main thread, replacing a null or empty message with the default. errorMNTNG("",
     * "X") shows "X".
     */
    private fun errorMNTNG(msg: String?, msgDefault: String) {
        handler.post {
            view?.onGenericError(if (msg.isNullOrEmpty()) msgDefault else msg)
        }
    }

    /**
     * Exposes the list filled by converteFiliais for the branch selection dialog.
     */
    val branchList: List<FilialProtheus>
        get() = model.enterpriseBranches

    /**
     * Formats a JSON error body as "errorCode: errorMessage", for example
     * {"errorCode":12,"errorMessage":"Invalid"} becomes "12: Invalid". A null or non-JSON body, or
     * one missing either field, throws a generic server-error message instead.
     */
    private fun getError(msg: String?): String {
        if (msg == null) throw Exception("Erro desconhecido no retorno do servidor.")

        try {
            val result = JSONObject(msg)
            return result.getInt("errorCode").toString() + ": " + result.getString("errorMessage")
        } catch (e: JSONException) {
            throw Exception("Erro desconhecido no retorno do servidor.")
        }
    }

    /**
     * Callbacks the service invokes on the attached view. Calls raised from background work are
     * posted through the main-looper handler, while the input checks in loginPortal, the result of
     * selectBranch, usuarioSemFilial and dismissDialogFragment are called directly on the current
     * thread.
     */
    interface View : MntViewInterface {
        fun onUsernameError()
        fun onPasswordError()
        fun onFilterError(message: String)
        fun onLoginSuccess(model: LoginModel)
        fun openBranchSelectionDialog(model: LoginModel)
        fun onBranchSelectedSuccess(model: LoginModel)
        fun showNoBranchForUser()
        fun onGenericError(message: String)
        fun onAuthError(message: String)
        fun navigateToHome(model: LoginModel)
        fun showProgressDialog(message: String)
        fun portalGetFilters(model: LoginModel)

        fun updateProgress(string: String)

        fun mostrarListaFiliais()
        fun usuarioSemFilial()
        fun dismissDialogFragment()
        fun noBranchPermission()
        fun showApitotvs(count: Int)
    }
}
