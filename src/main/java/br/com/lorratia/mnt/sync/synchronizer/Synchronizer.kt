/*
 * Runs a full data sync on a background AsyncTask. It first uploads pending orders, then runs
 * queued request tasks through Wendy, then downloads entity tables from the web service and writes
 * them all to Realm in one transaction. Control passes doInBackground → uploadOrders →
 * uploadRequests → download → downloadChunked. That step calls requestEntities once per table
 * group, filling the shared entities list, then saveData persists each entry through processJson.
 * Any failure goes through cancelSynchronization, which makes AsyncTask call onCancelled instead
 * of onPostExecute. The companion object holds the single running instance, the attached View and
 * the last progress, and init must be called before run.
 */
package br.com.lorratia.mnt.sync.synchronizer

import android.os.AsyncTask
import android.util.Base64

import br.com.lorratia.mnt.Global
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.business.model.exception.MntConflictException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.model.exception.MntRemoteConnectionException
import br.com.lorratia.mnt.business.util.JsonErrorHandler
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.business.util.getAppVersion
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.datasource.DataFetcher
import br.com.lorratia.mnt.repositories.input.InputRepository
import br.com.lorratia.mnt.repositories.request.order.RequestOrderRepository
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.libs.mapObject
import br.com.lorratia.mnt.sync.enumerator.SyncTable
import br.com.lorratia.mnt.sync.model.OrderPendingOperation
import br.com.lorratia.mnt.sync.synchronizer.entities.ProtheusEntityMapper
import br.com.lorratia.mnt.sync.synchronizer.entities.ReturnEntities
import br.com.lorratia.mnt.sync.synchronizer.entities.SyncEntities
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import br.com.lorratia.mnt.sync.synchronizer.order.OrderUploader
import br.com.lorratia.mnt.sync.synchronizer.request.RequestAllTasksListener

import com.levibostian.wendy.WendyConfig
import com.levibostian.wendy.service.Wendy

import io.realm.Realm
import io.sentry.Sentry

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Stack
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class Synchronizer private constructor(private val ctx: Global) : AsyncTask<Synchronizer.View, SyncProgress, Void>() {

    /**
     * Opened in doInBackground. It is closed by saveData on success, by cancelSynchronization on
     * failure, or right away when there is no internet.
     */
    private lateinit var realm: Realm
    /**
     * Holds the table blocks from every requestEntities call, in request order, until saveData
     * sorts and persists them in one pass.
     */
    private val entities: MutableList<ReturnEntities> = mutableListOf()
    /**
     * Set only when order upload returns errors; onCancelled reads it to pick out conflict errors.
     */
    internal var errorsSynchronization: Stack<OrderUploader.OrderError>? = null
    /**
     * Incremented once for each downloaded entity whose name matched a sync mapper.
     */
    private var synchronizedCounter: Int = 0
    private var partialJson: PartialJson? = null
    /**
     * True when no last-sync timestamp is stored (the "0" fallback); passed to every SyncContext.
     */
    private var isFirstSync: Boolean = false
    /**
     * Passed to View.didFailAll by onCancelled; saveData overwrites it with a status text through
     * dialogEndInfos.
     */
    private var toastMessage: String? = null


    /**
     * The last-sync timestamp falls back to "0", so with nothing stored and newSync false the path
     * ends in "/v1/sync/0". The web service address must be set, because the !! throws otherwise.
     */
    private fun completeUrl(newSync: Boolean = false): String {
        val appPreferences = AppPreferences.shared()
        val lastSyncTimestamp = appPreferences.lastSync ?: "0"
        val webServiceAddress = appPreferences.webserviceAddress!!

        val sync = when (newSync) {
            true ->  "$webServiceAddress/v3/sync/$lastSyncTimestamp"
            false -> "$webServiceAddress/v1/sync/$lastSyncTimestamp"
        }
        Timber.d("URL: $sync")
        return sync

    }

    /**
     * The vararg is not used; the view comes from the companion object. When offline, the method
     * only closes Realm and returns, so onPostExecute still runs and calls didSyncAll, but it
     * skips Util.updateLastSync because hasInternet is false.
     */
    override fun doInBackground(vararg ignored: Synchronizer.View?): Void? {
        val appPreferences = AppPreferences.shared()
        val lastSync = appPreferences.lastSync ?: "0"

        realm = Realm.getDefaultInstance()
        isFirstSync = lastSync == "0"

        if (hasInternet(ctx)) {
            // uploadRequests runs only from the upload callback and only when no order errors were
            // returned; otherwise the sync is cancelled before anything is downloaded.
            uploadOrders { uploadRequests() }
        } else {
            realm.close()
        }
        return null
    }

    /**
     * When there is internet and Wendy has pending tasks, this runs them all and blocks the
     * background thread on a latch until the listener reports or the wait times out. In every
     * other case it goes straight to download.
     */
    private fun uploadRequests() {
        val wendy = Wendy.shared

        val tasks = wendy.allTasks

        if (hasInternet(ctx) && tasks.isNotEmpty()) {
            val latch = CountDownLatch(1)
            var errorOccurred = false

            val listener = RequestAllTasksListener {
                errorOccurred = it
                latch.countDown()
            }

            wendy.allErrors.forEach { wendy.resolveError(it.taskId) }

            // The listener is registered before runTasks so a completion reported during the run
            // reaches the latch.
            WendyConfig.addTaskRunnerListener(listener)

            wendy.runTasks(null)

            try {
                // For example, 3 tasks wait up to 5 minutes and 12 tasks up to 12. On timeout
                // errorOccurred is still false unless the listener fired, so download goes ahead;
                // an interrupt cancels the sync.
                val timeToWait = if (tasks.size > 5) tasks.size.toLong() else 5L // one minute per task, at least five
                latch.await(timeToWait, TimeUnit.MINUTES)

            } catch (e: InterruptedException) {
                cancelSynchronization(null)
                return
            }

            // On a reported error, the message comes from the last Wendy error or
            // UNKNOWN_SYNC_ERROR, and download is skipped.
            if (errorOccurred) {
                val lastRequestError = wendy.allErrors.lastOrNull()
                val message = lastRequestError?.errorMessage ?: UNKNOWN_SYNC_ERROR
                cancelSynchronization(message)
                return
            }
            download()
        } else {
            download()
        }
    }

    /**
     * Gathers pending creates, updates, cancels and finishes from DataFetcher and plays them
     * through OrderUploader. Errors arrive as a stack, so peek gives the most recently pushed one,
     * and its order and message build the cancel text. A null error message is replaced by a hint
     * to check the connection.
     */
    private fun uploadOrders(onSuccess: () -> Unit) {
        val dataFetcher = DataFetcher()
        OrderUploader(this@Synchronizer.ctx)
                .toCreate(dataFetcher.toCreate())
                .toUpdate(dataFetcher.toUpdate())
                .toCancel(dataFetcher.toCancel())
                .toFinish(dataFetcher.toFinish())
                .done { errors: Stack<OrderUploader.OrderError> ->
                    if (errors.isEmpty())
                        onSuccess()
                    else {
                        val lastError = errors.peek()
                        errorsSynchronization = errors
                        cancelSynchronization("Erro na ordem ${lastError.order}: ${lastError.error.message ?: "verifique sua conexao com a Internet"}")
                    }
                }
                .play()
    }

    /**
     * Any exception from the request, parse or save chain ends here as a cancellation carrying its
     * message, or a generic text when the message is null.
     */
    private fun download() {
        try {
            downloadChunked()
        } catch (e: Exception) {
            Timber.e(e)
            cancelSynchronization(e.message ?: "Não foi possível realizar a sincronização!")
        }
    }

    /**
     * Allocates a PartialJson of MAX_PART_SIZE and shows the "downloading package" progress before
     * the first request.
     */
    private fun dialogInfos() {
        partialJson = PartialJson(MAX_PART_SIZE)
        publishProgress(SyncProgress(SyncProgress.Type.INFO, R.string.downloading_package))
    }

    /**
     * Each requestEntities call is one HTTP request whose tables are appended to entities.
     * Equipment always comes first, the order groups follow only with order permission, and the
     * remaining tables come in one combined request. saveData runs only after all requests
     * succeed, so a failed request leaves Realm untouched.
     */
    private fun downloadChunked() {
        val hasOrderPermission = hasOrderPermission()
        dialogInfos()

        requestEntities("equipment", "equipamentos")
        if (hasOrderPermission) {
            requestEntities("order", "ordens de serviço")
            requestEntities("checkso", "checklist")
            requestEntities("answer", "respostas de checklist")
            requestEntities("inputso", "insumos")
            requestEntities("product|warehouse", "produtos")
        }
        requestEntities(getTablesString(hasOrderPermission), "...")
        saveData()
    }

    /**
     * True when the session holds at least one of the listed order-related permissions.
     */
    private fun hasOrderPermission() = listOf(
            PortalTreePermission.CREATE_ORDER_CORR,
            PortalTreePermission.CREATE_ORDER_PREV,
            PortalTreePermission.EDIT_ORDER_CORR,
            PortalTreePermission.EDIT_ORDER_PREV,
            PortalTreePermission.CANCEL_ORDER,
            PortalTreePermission.FINISH_ORDER,
            PortalTreePermission.PREV_INPUT_PRODUCT,
            PortalTreePermission.PREV_INPUT_THIRDPART,
            PortalTreePermission.PREV_INPUT_TOOL,
            PortalTreePermission.PREV_INPUT_LABOR,
            PortalTreePermission.PREV_INPUT_SPECIALIT,
            PortalTreePermission.PREV_CHECKLIST,
            PortalTreePermission.DONE_INPUT_PRODUCT,
            PortalTreePermission.DONE_INPUT_THIRDPART,
            PortalTreePermission.DONE_INPUT_TOOL,
            PortalTreePermission.DONE_INPUT_LABOR,
            PortalTreePermission.DONE_CHECKLIST,
            PortalTreePermission.OCCURRENCES,
            PortalTreePermission.LOCATION_ORDER).any { SessionService.hasPermission(it) }

    /**
     * Builds the pipe-separated table list for the final request from the session permissions.
     * Example: orderPermission false and only CREATE_SS held gives
     * "request|requestOrders|serviceType|executor". With no matching permission the result is an
     * empty string, and it is still sent as the entities header.
     */
    fun getTablesString(orderPermission: Boolean): String {
        val hasRequestPermission = hasRequestPermission()

        val tables = mutableListOf<String>()
        if (orderPermission) {
            tables.add("costcenter")
            tables.add("task")
            tables.add("maintenance")
            tables.add("prevTask")
            tables.add("checkmain")
            tables.add("inputMain")
            tables.add("worker")
            tables.add("thirdPart")
            tables.add("tool")
            tables.add("checklist")
            tables.add("question")
            tables.add("speciality")
        }
        if (SessionService.hasPermission(PortalTreePermission.FINISH_ORDER)) {
            tables.add("fault")
        }
        if (SessionService.hasPermission(PortalTreePermission.OCCURRENCES)) {
            tables.add("occurrences")
            tables.add("exceptionFamily")
            tables.add("associated")
        }
        if (orderPermission || SessionService.hasPermission(PortalTreePermission.GENERATE_SS_OS)) {
            tables.add("service")
            tables.add("workCenter")
        }
        if (hasRequestPermission) {
            tables.add("request")
            tables.add("requestOrders")
        }
        if (SessionService.hasPermission(PortalTreePermission.CREATE_SS) ||
                SessionService.hasPermission(PortalTreePermission.EDIT_SERVICE_REQUEST) ||
                SessionService.hasPermission(PortalTreePermission.DISTRIBUTE_SS)) {
            tables.add("serviceType")
            tables.add("executor")
        }
        if (SessionService.hasPermission(PortalTreePermission.LOCATION_SS) ||
                SessionService.hasPermission(PortalTreePermission.LOCATION_ORDER)) {
            tables.add("location")
        }
        var tablesString = ""

        (0 until tables.size).forEach { i ->
            if (i > 0) {
                tablesString += "|"
            }
            tablesString += tables[i]
        }

        return tablesString
    }

    /**
     * True when the session holds any service-request permission; it adds the request tables in
     * getTablesString.
     */
    private fun hasRequestPermission() = listOf(
            PortalTreePermission.CREATE_SS,
            PortalTreePermission.EDIT_SERVICE_REQUEST,
            PortalTreePermission.DISTRIBUTE_SS,
            PortalTreePermission.FINISH_SS,
            PortalTreePermission.GENERATE_SS_OS,
            PortalTreePermission.LOCATION_SS
    ).any { SessionService.hasPermission(it) }

    /**
     * Publishes progress with the readable name, then turns each object of the returned tables
     * array into a ReturnEntities. Each object needs name, action and data; org.json throws
     * JSONException if one is missing, and download turns that into a cancellation.
     */
    private fun requestEntities(tables: String, formatedName: String) {
        publishProgress(SyncProgress(SyncProgress.Type.INFO, R.string.sync_entity, formatedName))
        responseChunked(tables).mapObject { obj ->
            val name = obj.getString("name")
            val action = obj.getString("action")
            val data = obj.getJSONArray("data")

            val entity = ReturnEntities(name, action, data)
            entities.add(entity)
        }
    }

    /**
     * Uses the v1 URL with the filter headers and both interceptors. A non-success response throws
     * MntBusinessException carrying the extracted error text, or an empty one. On success the body
     * text is Base64-decoded with flag 0 (DEFAULT) into an in-memory stream. IOException and
     * MntError are logged and rethrown unchanged; any other Throwable is wrapped in
     * MntRemoteConnectionException.
     */
    @Throws(MntRemoteConnectionException::class)
    fun fetch(): InputStream {
        val getURLServer = HttpUrl.parse(completeUrl())!!
        val url = getURLServer.newBuilder().build()
        val requestBuilder = Request.Builder().url(url)

        addFilterHeaders(requestBuilder)

        val request = requestBuilder.build()

        try {
            val mntRequestInterceptor = MntRequestInterceptor()
            val client = Connection.defaultBuilder()
                    .addInterceptor(mntRequestInterceptor)
                    .addInterceptor(Connection.loggingInterceptor)
                    .build()

            val response = client.newCall(request).execute()
            val body = response.body()!!
            if (!response.isSuccessful) {
                throw MntBusinessException(JsonErrorHandler.extracErrorJson(body.string()) ?: "")
            }

            val bytes = Base64.decode(response.body()!!.string(), 0)

            return try {
                ByteArrayInputStream(bytes)
            } catch (e: Exception) {
                e.printStackTrace()
                body.byteStream()
            }

        } catch (e: IOException) {
            Timber.e(e)
            throw e
        } catch (e: MntError) {
            Timber.e(e)
            throw e
        } catch (e: Throwable) {
            Timber.e(e)
            throw MntRemoteConnectionException(e.message ?: "")
        }
    }

    /**
     * Sends the three user-filter preferences as "true"/"false" headers. Each session permission
     * name becomes its own header with value "true", and each SyncTable identifier gets its filter
     * string from Transformer. OkHttp's header() replaces an earlier value with the same name, so
     * repeated names end up as one header.
     */
    private fun addFilterHeaders(requestBuilder: Request.Builder) {
        val appPreferences = AppPreferences.shared()
        val onlyThisUserFilter = appPreferences.onlyThisUserFilter
        val onlyUserSpecialtiesFilter = appPreferences.onlyUserSpecialtiesFilter
        val onlyUserRelatedRequestsFilter = appPreferences.onlyUserRelatedRequestsFilter

        requestBuilder.header("By-User", onlyThisUserFilter.toString())
        requestBuilder.header("By-User-Specialties", onlyUserSpecialtiesFilter.toString())
        requestBuilder.header("By-User-Related-Requests", onlyUserRelatedRequestsFilter.toString())

        val permissions = SessionService.getPermissions()

        if (permissions != null) {
            for (permission in permissions) {
                requestBuilder.header(permission, "true")
            }
        }
        SyncTable.values().forEach {
            requestBuilder.header(it.identifier, Transformer.getFilterTable(it.alias))
        }
    }


    /**
     * The message is stored first so onCancelled can show it, and a null message reaches
     * didFailAll as null. An open transaction is rolled back, so no partial download is committed.
     * Cleanup errors are only logged, and cancel(true) in finally always runs, so AsyncTask
     * delivers onCancelled rather than onPostExecute.
     */
    internal fun cancelSynchronization(errorMessage: String?) {
        try {
            toastMessage = errorMessage
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            if (!realm.isClosed)
                realm.close()
        } catch (e: Throwable) {
            Timber.e(e, "Error canceling sync")
        } finally {
            cancel(true)
        }
    }

    /**
     * Runs on the main thread after cancellation. If the stored order errors include
     * MntConflictException, those go to failedOnOrder; otherwise, including when no order errors
     * exist, didFailAll gets toastMessage.
     */
    override fun onCancelled() {
        super.onCancelled()
        val conflicts: List<MntConflictException>? =
                errorsSynchronization?.map(OrderUploader.OrderError::error)?.filterIsInstance<MntConflictException>()

        if (conflicts.isNullOrEmpty()) {
            view?.didFailAll(toastMessage)
        } else {
            view?.failedOnOrder(conflicts)
        }
    }

    /**
     * Reached only when the task was not cancelled. The last-sync timestamp is updated only when
     * online, so an offline run keeps the old one. Failures are reported to Sentry, and the shared
     * instance is always cleared so run can start a new task.
     */
    override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)

        try {
            if (hasInternet(ctx))
                Util.updateLastSync()
            view?.didSyncAll()
        } catch (e: Throwable) {
            Sentry.captureException(e)
            Timber.e(e, "Error trying to finish sync")
        } finally {
            removeCurrentInstance()
        }
    }

    /**
     * Deletes every OrderPendingOperation. It is called inside saveData's open transaction, so the
     * delete is committed together with the downloaded data.
     */
    private fun deleteAllOrderPendingOperationsUpdateAndFinish(realm: Realm) {
        realm.where(OrderPendingOperation::class.java).findAll().deleteAllFromRealm()
    }

    @Throws(IOException::class)
    fun readAll(reader: TarStreamReader, jsonBuffer: PartialJson, chunkReader: (file: TarFile, json: String) -> Unit) {
        while (true) {
            val tarFile = reader.readPartialData()
            val json = processFilePart(tarFile, jsonBuffer)

            if (json != null) {
                chunkReader(tarFile, json)
            }
        }
    }

    /**
     * With an empty buffer and a finished file, data starting with ",{" still goes through the
     * buffer. Other data is returned as is when size is above 4, and null otherwise. With buffered
     * data or an unfinished file, every part goes through buffer.getPartialArray.
     */
    fun processFilePart(file: TarFile, buffer: PartialJson): String? {

        var json: String? = null

        when {
            !buffer.hasData() && file.isDone -> {
                when {
                    file.data.startsWith(",{") -> json = buffer.getPartialArray(file.data)
                    file.size > 4 -> json = file.data
                }
            }
            else -> json = buffer.getPartialArray(file.data)
        }

        return json
    }

    /**
     * Looks up the mapper by the lowercased entity name. Unknown names are only logged and
     * skipped. For known names, progress is published and SyncContext writes the data into the
     * shared Realm, inside the transaction saveData opened.
     */
    private fun processJson(info: ReturnEntities? = null) {

        val name = info?.name
        val entityMapper = SyncEntities.map[name?.lowercase()]
        var entityTmp: ProtheusEntityMapper<*>? = null

        if (entityMapper != null) {
            entityTmp = entityMapper
            val prettyName = entityMapper.prettyDescription

            publishProgress(SyncProgress(SyncProgress.Type.INFO, R.string.extracting_entity, prettyName))

            if (info != null)
                SyncContext(
                        json = info,
                        realm = realm,
                        entityMapper = entityTmp,
                        isFirstSync = isFirstSync
                ).persistChanges()

            synchronizedCounter++
            Timber.i("File '$name' synchronized")
        } else
            Timber.i("File '$name' doesn't match any of the sync entities")
    }

    /**
     * Only single-element updates are handled, which matches every publishProgress call here.
     * lastProgress is kept in the companion so the latest state can still be read after a view is
     * detached.
     */
    override fun onProgressUpdate(vararg progresses: SyncProgress) {
        if (progresses.size == 1) {
            val progress = progresses[0]
            view?.updateProgress(progress)
            lastProgress = progress
        }
    }

    /**
     * All entities are persisted in one transaction. They are sorted by the first character of
     * action, and Kotlin's sortBy is stable. Example: actions starting with 'u' and 'd' put every
     * 'd' entity first while keeping request order within each group. Only JSONException and
     * MntBusinessException are handled here; other exceptions reach download's catch, which
     * cancels.
     */
    private fun saveData() {
        try {
            realm.beginTransaction()
            if (entities.size > 1) {
                entities.sortBy { it.action.first() }
            }

            entities.forEach { information -> processJson(information) }

            // Unlocking and the pending-operation cleanup run after every entity is persisted and
            // before the commit, so they are committed together with the downloaded data.
            InputRepository.unlockSynchronized(realm)
            RequestOrderRepository.unlockSynchronized(realm)
            deleteAllOrderPendingOperationsUpdateAndFinish(realm)
            dialogEndInfos()
            realm.commitTransaction()
            realm.close()
        } catch (e: JSONException) {
            Timber.e(e)
            cancelSynchronization("Dados recebidos estão incorretos !")
        } catch (e: MntBusinessException) {
            cancelSynchronization(e.message)
        }
    }

    /**
     * Chooses the success text or the localized no-internet message, depending on connectivity at
     * the end of saving.
     */
    private fun dialogEndInfos() {
        toastMessage = if (hasInternet(ctx))
            "Dados sincronizados com sucesso!"
        else
            ctx.getString(R.string.no_internet_connection)
    }

    /**
     * Builds the request from session headers that carry the app version, the "mingle" flag, an
     * optional entities header and the filter headers. It executes the call synchronously on the
     * calling thread. The body is returned unread, so the caller must consume it.
     */
    private fun packageSearch(newSync: Boolean, entities: String?): Pair<Response, ResponseBody> {
        val gettURLServer = HttpUrl.parse(completeUrl(newSync))!!

        val url = gettURLServer.newBuilder().build()

        val builder = MntRequestInterceptor.Configuration.setSessionHeaders(
                builder = Request.Builder(),
                appVersion = getAppVersion(ctx)
        ).url(url)

        builder.addHeader("mingle", "true")

        if (entities != null) {
            builder.addHeader("entities", entities)
        }

        addFilterHeaders(builder)

        val request = builder.build()

        val client = Connection.defaultBuilder()
                .addInterceptor(MntRequestInterceptor(getAppVersion(ctx)))
                .build()

        val response = client.newCall(request).execute()
        val body = response.body()!!

        return Pair(response, body)
    }

    /**
     * Always calls the v3 endpoint. On a non-success response, code 500 gets a fixed text and
     * other codes use the HTTP reason phrase, falling back to the error JSON when that phrase is
     * empty. Example: 404 with an empty reason gives "Code: 404\n" plus the extracted text. A
     * parse failure gets a conversion prefix, and every exception leaves as MntBusinessException.
     */
    @Throws(MntBusinessException::class)
    private fun responseChunked(entities: String): JSONArray {
        try {
            val (response, body) = packageSearch(true, entities)

            if (!response.isSuccessful) {
                val res = body.string()
                var message: String = if (response.code() == 500) "Erro no servidor" else response.message()
                if (message.isEmpty()) message = JsonErrorHandler.extracErrorJson(res) ?: ""
                throw Exception("Code: ${response.code()}\n$message")
            }

            if (response.body() == null) throw MntBusinessException("Erro no pacote de sincronização!")

            // The body must be a JSON object holding a "tables" array; anything else raises
            // JSONException.
            return JSONObject(body.string()).getJSONArray("tables")

        } catch (e: JSONException) {
            throw MntBusinessException("Erro ao converter dados da sincronização!   ${e.message} ")
        } catch (e: Exception) {
            throw MntBusinessException("${e.message}")
        }
    }

    /**
     * The task calls these from AsyncTask's main-thread callbacks: updateProgress from
     * onProgressUpdate, didSyncAll from onPostExecute, and didFailAll or failedOnOrder from
     * onCancelled. failedOnOrder has an empty default, so implementers may ignore conflicts.
     */
    interface View {

        fun updateProgress(progress: SyncProgress)

        fun didSyncAll()

        fun didFailAll(reason: String? = null)

        fun failedOnOrder(errors: List<MntConflictException>) { }
    }


    /**
     * The state here is shared by every instance: the one current task, the attached view and the
     * application context set by init.
     */
    companion object {

        private var view: Synchronizer.View? = null
        private var instance: Synchronizer? = null
        private var appContext: Global? = null
        var lastProgress: SyncProgress? = null
            private set
        private const val UNKNOWN_SYNC_ERROR = "Erro desconhecido ao sincronizar"
        /**
         * 3 × 1024 × 1024 = 3,145,728 bytes.
         */
        private const val MAX_PART_SIZE = 1024 * 1024 * 3

        /**
         * Creates and stores a new instance on every access; it requires init first, or the !!
         * throws.
         */
        val forTest: Synchronizer
            get() {
                instance = Synchronizer(appContext!!)

                return instance!!
            }

        private fun removeCurrentInstance() {
            instance = null
        }


        fun init(application: Global) {
            appContext = application
        }

        /**
         * True only while the task status is RUNNING; a pending or finished task counts as not
         * running.
         */
        val isRunning: Boolean
            get() = instance?.status == AsyncTask.Status.RUNNING


        /**
         * cancel(true) may interrupt the background thread. An interrupted latch wait in
         * uploadRequests then cancels the sync with a null message.
         */
        fun cancel() {
            instance?.cancel(true)
        }

        /**
         * Clears the view only if it is the one attached, so detaching an old screen does not drop
         * a newer one.
         */
        fun detachView(view: Synchronizer.View) {
            if (this.view == view) {
                this.view = null
            }
        }

        fun attachView(view: Synchronizer.View) {
            this.view = view
        }

        /**
         * Requires init, or it throws IllegalArgumentException. A new task starts only when none
         * is stored or the stored one is not running. It uses THREAD_POOL_EXECUTOR so it does not
         * wait behind tasks on AsyncTask's default serial executor, and errors from starting it
         * are only logged.
         */
        fun run() {
            appContext?.let {
                try {
                    if (instance == null || !isRunning) {
                        val instance = Synchronizer(appContext!!)
                        instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        this.instance = instance
                    }
                } catch (e: Throwable) {
                    Timber.e(e, "Error trying to execute synchronizer")
                }
            } ?: throw IllegalArgumentException("Synchronizer service not initialized")
        }
    }
}
