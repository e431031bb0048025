/*
 * Keeps the pictures of one service in step between a web service, a local Realm store and files
 * on the device, and reports progress and results to a ServicePictureView. loadAllPictures takes
 * an in-memory lock and runs loadAllPicturesSync on a new thread. That method opens one Realm
 * transaction, held in the realm field, and fetches the server list into currentPictures.
 * synchronize then prunes stale rows, downloads new pictures, uploads offline ones and sends
 * pending deletions, and finishLoadAll commits, reads back, closes and unlocks. Single-picture
 * upload, deletion and undo each open their own Realm instance. Subclasses supply the endpoints,
 * the local-entity check and the parsing of upload responses.
 */
package br.com.lorratia.mnt.sync.synchronizer.photos

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.PictureTypeDef
import br.com.lorratia.mnt.business.model.ServicePicture
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.business.model.exception.MntBusinessException
import br.com.lorratia.mnt.business.model.exception.MntDeviceException
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.business.util.BitmapUtils
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.synchronizer.Connection
import br.com.lorratia.mnt.sync.synchronizer.MntRequest
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor

import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmQuery

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ProtocolException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

abstract class BasePictureService(appPreferences: AppPreferences,
                                  protected val view: ServicePictureView)
    : MntRequest() {

    companion object {
        /**
         * Chunk size for the copy loop in saveLocally.
         */
        private const val READ_BUFFER_SIZE = 8192
        private const val MAX_SIZE_IN_BYTES = 1228800 // Equivalent to 1600px x 768px

        /**
         * Quality argument to Bitmap.compress, on its 0 to 100 scale, used only for uploads.
         */
        private const val JPEG_QUALITY = 70
    }

    /**
     * The !! makes construction fail if no address is stored. It is the prefix for downloaded
     * picture URLs and for deletion endpoints.
     */
    protected val webserviceAddress: String = appPreferences.webserviceAddress!!

    /**
     * Set by requestPicturesList and read by synchronize, which uses !! and so relies on running
     * after it.
     */
    private var currentPictures: List<ServicePictureHolder>? = null
    /**
     * Set on each run by loadAllPicturesSync with a transaction already open. It is shared by
     * synchronize and its download and save helpers, and it is closed in finishLoadAll.
     */
    private var realm: Realm? = null
    /**
     * Set only through lockPicturesDownload and cleared in finishLoadAll, so at most one sync
     * started through loadAllPictures runs at a time.
     */
    private var isSyncing = false

    init {
        client = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(MntRequestInterceptor())
                .addInterceptor(Connection.loggingInterceptor)
                .build()

        isSyncing = false
    }

    abstract fun isSubjectPictureEntityLocal(): Boolean
    abstract fun buildAllPicturesEndpoint(): String
    abstract fun buildUploadPictureEndpoint(@PictureTypeDef type: Int): String

    /**
     * Blocking. The transaction is opened first, so every write made during synchronize belongs to
     * one transaction that finishLoadAll commits. A direct call skips the lock, yet finishLoadAll
     * still clears it.
     */
    fun loadAllPicturesSync(context: Context) {
        Realm.getDefaultInstance().apply {
            beginTransaction()
        }.apply {this@BasePictureService.realm = this}

        view.onSyncStarted()

        // For local-only subjects no request is made and the stored pictures are reported as they
        // are.
        if (isSubjectPictureEntityLocal()) {
            finishLoadAll()
            return
        }

        try {
            // With no connection nothing is requested, and the finally block still reports the
            // stored pictures.
            if (hasInternet(context)) {
                requestPicturesList()
                synchronize()
            }
        } catch (ex: Exception) {
            logError(ex)
            // The first matching branch wins, so server-format errors are checked before
            // IOException. Any other exception type is only logged.
            when (ex) {
                is MntBusinessException,
                is JSONException,
                is ProtocolException -> {
                    onError(R.string.error_unexpected_server_response)
                }
                is IOException -> onError(R.string.pictures_loaded_in_offline_mode)
            }
        } finally {
            // Runs on success and failure alike. Without it the transaction and Realm would stay
            // open and the lock would stay set, so later loadAllPictures calls would be ignored.
            finishLoadAll()
        }
    }

    /**
     * Selects which local rows are reported, uploaded and deleted. Subclasses may narrow or
     * replace the filter.
     */
    protected open fun queryById(query: RealmQuery<ServicePicture>): RealmQuery<ServicePicture> =
            query.equalTo("localServiceId", view.localServiceCode)

    private fun finishLoadAll() {
        // The lock is released only after this Realm is closed, so another loadAllPictures call
        // cannot start while it is still open.
        realm!!.apply {
            commitTransaction()

            // Runs on the same instance after commit. fromRealm turns the results into holders
            // before close, because managed Realm objects cannot be read once their instance is
            // closed.
            val query = where(ServicePicture::class.java).let(this@BasePictureService::queryById)
            val loadedPictures = ServicePictureHolder.fromRealm(query.findAll())

            close()
            unlockPicturesDownload()

            view.apply {
                onPicturesLoaded(loadedPictures)
                onSyncFinished()
            }
        }
    }

    /**
     * Returns at once. A call made while a sync is running is dropped with only a debug log.
     */
    fun loadAllPictures(context: Context) {
        if (!lockPicturesDownload()) {
            Timber.d("Pictures download is locked")
            return
        }

        Thread {
            loadAllPicturesSync(context)
        }.start()
    }

    @Throws(MntBusinessException::class, IOException::class, JSONException::class)
    protected open fun requestPicturesList() {
        // The body is parsed before the status is checked, so with an error response a parse
        // exception can surface before the checkResponse one.
        val requestBuilder = buildBaseRequest().get()

        requestBuilder.url(buildAllPicturesEndpoint())

        val response = client!!.newCall(requestBuilder.build()).execute()
        currentPictures = picturesFromResponse(response)

        checkResponse(response)
    }

    @Throws(MntError::class, JSONException::class, IOException::class)
    private fun synchronize() {
        // Finds this service's server-backed rows whose ids are absent from the server list.
        // Example: local ids A, B, C and server ids A, C leave only B to delete. An empty server
        // list deletes every non-offline row of the service.
        var query = realm!!.where(ServicePicture::class.java)
                .equalTo("serviceId", view.serviceCode)
                .equalTo("isOffline", false)

        for (picture in currentPictures!!) query = query.notEqualTo("id", picture.id)

        query.findAll().deleteAllFromRealm()

        // New pictures are downloaded and stored. Known ones keep their file and only take
        // ownership and service ids from the server.
        for (picture in currentPictures!!) {
            if (!isPictureAlreadySaved(picture)) downloadToFs(picture)
            else {
                val servicePictureEntity = realm!!.where(ServicePicture::class.java)
                        .equalTo("id", picture.id)
                        .findFirst()!!
                servicePictureEntity.isOwner = picture.isOwner
                servicePictureEntity.serviceId = picture.serviceId
                servicePictureEntity.localServiceId = picture.localServiceId
            }
        }

        //Upload all offline pictures
        val offlinePictures = realm!!.where(ServicePicture::class.java)
                .let(this::queryById)
                .equalTo("isOffline", true).findAll()

        // Uploaded pictures are no longer offline and drop out of the live results
        while (offlinePictures.isNotEmpty()) {
            // Always takes the first result, since the row leaves the live query once isOffline is
            // false. If an upload throws, the loop ends with that exception, which goes up to
            // loadAllPicturesSync.
            val picture = offlinePictures[0]!!
            val pictureHolder = requestUpload(File(picture.fsPath!!), picture.type)
            picture.id = pictureHolder.id
            picture.url = pictureHolder.url
            picture.isOffline = false
        }

        //Delete all deleted pictures
        realm!!.where(ServicePicture::class.java)
                .let(this@BasePictureService::queryById)
                .equalTo("isDeleted", true).findAll().apply {
                    // The rows are deleted only after every request succeeds. If one throws, all
                    // flagged rows stay, including ones already sent, and are sent again on the
                    // next sync.
                    for (picture in this) requestDeletion(picture.id!!)
                    deleteAllFromRealm()
                }
    }

    @Throws(MntError::class, IOException::class)
    protected open fun requestDeletion(pictureId: String) {
        // Picks the endpoint style according to what the server supports.
        val request = if (FeatureSupportService.hasDocsSupport()) newDeletionRequest(pictureId)
                else oldDeletionRequest(pictureId)
        val response = client!!.newCall(request).execute()
        checkResponse(response)
    }

    /**
     * POST to the picture delete path, carrying only the picture id.
     */
    protected open fun oldDeletionRequest(pictureId: String) =
            buildBaseRequest()
                    .post(RequestBody.create(null, ""))
                    .url("$webserviceAddress/picture/delete/$pictureId")
                    .build()

    /**
     * HTTP DELETE on a path that includes the service code as well as the picture id.
     */
    protected open fun newDeletionRequest(pictureId: String) =
        buildBaseRequest()
               .delete(RequestBody.create(null, ""))
               .url("$webserviceAddress/ac9/order/${view.serviceCode}/$pictureId")
               .build()

    /**
     * Runs on a new thread. On any failure it falls back to local state: a picture never uploaded
     * (offline) is removed outright, and a server-backed one is flagged isDeleted, so synchronize
     * retries it and the view gets the flagged holder back. The !! throws if no row has that
     * fsPath.
     */
    fun deletePicture(holder: ServicePictureHolder) {
        Thread {
            try {
                requestDeletion(holder.id!!)
                view.onPictureDeleted(holder.fsPath!!)

            } catch (ex: Throwable) {
                val realm = Realm.getDefaultInstance().also { it.beginTransaction() }
                val query = realm.where(ServicePicture::class.java).equalTo("fsPath",
                        holder.fsPath)
                val entity = query.findFirst()!!
                if (entity.isOffline) {
                    query.findAll().deleteAllFromRealm()
                    view.onPictureDeleted(holder.fsPath!!)

                } else {
                    holder.isDeleted = true
                    entity.isDeleted = true

                    view.onPictureLoaded(holder)
                }

                realm.commitTransaction()
                realm.close()
            }
        }.start()
    }

    /**
     * Overridable hook that shows a string resource message through the view.
     */
    protected open fun onError(message: Int) {
        view.showMessage(message)
    }

    @Throws(IOException::class)
    private fun base64FromFile(pictureFile: File): String {
        val pictureBitmap = BitmapUtils.loadFromFile(pictureFile.path)
        val pictureScaledBitmap = BitmapUtils.resize(pictureBitmap, MAX_SIZE_IN_BYTES)
        val buffer = ByteArrayOutputStream()

        pictureScaledBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, buffer)

        return Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT)
    }

    @Throws(IOException::class, JSONException::class)
    private fun picturesFromResponse(response: Response): List<ServicePictureHolder> {
        val pictures = mutableListOf<ServicePictureHolder>()
        val responseBody = response.body()!!.string()
        // Maps each logical field to the JSON key actually read. It starts as identity and is
        // upper-cased for the bare-array format.
        val map = mutableMapOf(
                "type" to "type",
                "path" to "path",
                "id" to "id",
                "isOwner" to "isOwner"
        )

        // The response is either an object holding a "data" array or a bare array with upper-case keys
        val jsonArray = try {
            JSONObject(responseBody).getJSONArray("data")

        } catch (ex: JSONException) {
            val array = JSONArray(responseBody)
            val locale = Locale.getDefault()
            // Iterates over a copy of the keys, so the map can be changed while looping. Example:
            // "path" becomes "PATH".
            for (key in map.keys.toList()) map[key] = key.uppercase(locale)

            array
        }

        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.getJSONObject(i)

            // getString throws JSONException when a key is missing, which aborts the whole list.
            val type = json.getString(map["type"])
            val path = json.getString(map["path"])
            val id = json.getString(map["id"])

            pictures.add(ServicePictureHolder(
                    ServicePictureHolder.stringToType(type),
                    url = webserviceAddress + path,
                    id = id,
                    isOwner = try {
                        // A missing or unreadable flag counts as owned.
                        json.optBoolean(map["isOwner"], true)
                    } catch (ex: Exception) { true },
                    fsPath = "",
                    serviceId = view.serviceCode,
                    localServiceId = view.localServiceCode))
        }

        return pictures
    }

    @Throws(IOException::class, MntError::class, JSONException::class)
    private fun downloadToFs(picture: ServicePictureHolder) {
        val request = buildBaseRequest().get().url(picture.url!!).build()

        client!!.newCall(request).execute().also {
            checkResponse(it)
        }.apply {
            try {
                val bytes = this.body()!!.bytes()
                val json = String(bytes).takeIf { runCatching { JSONObject(it) }.isSuccess }
                var inputStream: InputStream = ByteArrayInputStream(bytes)

                if (json != null) {
                    JSONObject(json).getString("image")?.apply {
                        print(this)
                        Base64.decode(this, 0)
                                ?.apply {
                                    inputStream = ByteArrayInputStream(this)
                                }
                    }
                }

                saveLocally(picture, inputStream)

            } catch (ioException: IOException) {
                throw MntDeviceException(message = ioException.message ?: "Erro desconhecido")
            }
        }
    }

    @Throws(IOException::class, MntDeviceException::class)
    private fun saveLocally(picture: ServicePictureHolder, inputStream: InputStream) {
        // The input stream is closed by use. The file is filled chunk by chunk, then its path is
        // recorded and the row is copied into the shared Realm inside its open transaction.
        inputStream.use { bis ->
            val fs = allocateFile(picture)
            FileOutputStream(fs).use { out ->
                val data = ByteArray(READ_BUFFER_SIZE)
                var count: Int

                count = bis.read(data)
                while (count != -1) {
                    out.write(data, 0, count)
                    count = bis.read(data)
                }
            }

            picture.fsPath = fs.path
            realm!!.copyToRealm(ServicePictureHolder.toRealm(picture)).apply {
                // Ownership is set again on the managed copy returned by copyToRealm.
                isOwner = picture.isOwner
            }
        }
    }

    @Throws(IOException::class, MntDeviceException::class)
    private fun allocateFile(picture: ServicePictureHolder): File {
        // Resulting layout is picturesPath/<type name>/<picture id>.
        val path = FilesUtil.shared().picturesPath
                .appendPath(ServicePictureHolder.typeToString(picture.type))
                .appendPath(picture.id)
                .build()
                .path!!

        val fs = File(path)
        fs.parentFile!!.also { parentFile ->
            if (!parentFile.isDirectory) {
                // If mkdirs fails, which can happen when a plain file occupies the folder path,
                // that file is deleted and creation is tried once more.
                val createdFolder = parentFile.mkdirs() || (parentFile.delete() && parentFile.mkdirs())

                if (!createdFolder) {
                    throw MntDeviceException(message = "Failed to create directory\n ${parentFile.path}")
                }
            }
        }

        // An existing file is reused, and FileOutputStream in saveLocally then overwrites it.
        if (!fs.createNewFile()) Timber.w("File ${fs.path} not created, it already exists")

        return fs
    }

    /**
     * True when any stored row already has this id.
     */
    private fun isPictureAlreadySaved(picture: ServicePictureHolder) =
            realm!!.where(ServicePicture::class.java)
                    .equalTo("id", picture.id)
                    .count() > 0

    @Throws(IOException::class, JSONException::class, MntBusinessException::class)
    protected open fun requestUpload(pictureFile: File, @PictureTypeDef type: Int): ServicePictureHolder {
        val base64 = base64FromFile(pictureFile)
        val requestBuilder = buildBaseRequest()
        requestBuilder.url(buildUploadPictureEndpoint(type))

        val json = JsonObject().apply {
            addProperty("image", base64)
            addProperty("mingle", "true")
        }

        requestBuilder.post(RequestBody.create(MediaType.parse("application/json"), json.toString()))

        val response = client!!.newCall(requestBuilder.build()).execute()
        checkResponse(response)

        val responseBody = response.body()!!.string()
        return extractPictureInfo(responseBody)
    }

    @Throws(JSONException::class)
    abstract fun extractPictureInfo(response: String): ServicePictureHolder

    private fun uploadPicture(pictureFile: File, @PictureTypeDef type: Int): ServicePictureHolder {
        // Lazy, so demo mode never opens a Realm.
        val realm by lazy { Realm.getDefaultInstance() }
        // Demo mode builds a holder locally and neither contacts the server nor stores a row.
        if (AppPreferences.shared().isDemo)
            return ServicePictureHolder.empty(view.localServiceCode).apply {
                this.type = type
                this.serviceId = view.serviceCode
                this.fsPath = pictureFile.absolutePath
            }

        // Any upload failure is swallowed and an empty holder for the local service is stored in
        // its place, keeping the local file path.
        val picture = try {
                requestUpload(pictureFile, type)
            } catch (ex: Throwable) {
                ServicePictureHolder.empty(view.localServiceCode)
            }.apply {
                this.serviceId = view.serviceCode
                this.type = type
                fsPath = pictureFile.absolutePath
            }

        realm.beginTransaction()

        realm.copyToRealm(ServicePictureHolder.toRealm(picture))
        realm.commitTransaction()
        realm.close()

        return picture
    }

    fun undoDeletePicture(holder: ServicePictureHolder) {
        // Clears the deletion flag on both the row and the holder. The !! throws if no row has
        // that fsPath.
        Realm.getDefaultInstance().apply { beginTransaction() }
                .also { realm ->
                    val entity = realm.where(ServicePicture::class.java).equalTo("fsPath", holder.fsPath).findFirst()!!
                    entity.isDeleted = false
                    holder.isDeleted = false
                    realm.commitTransaction()

            view.onPictureLoaded(holder)
            realm.close()
        }
    }

    /**
     * Synchronized makes the check and the set happen as one step for threads calling
     * loadAllPictures.
     */
    @Synchronized
    private fun lockPicturesDownload(): Boolean {
        if (isSyncing) return false

        isSyncing = true
        return true
    }

    private fun unlockPicturesDownload() {
        isSyncing = false
    }

    fun uploadPhoto(newPicture: File, type: Int) {
        Thread {
            // The view is called from the worker thread, not from the thread that called
            // uploadPhoto.
            uploadPicture(newPicture, type).also { picture -> view.onPictureLoaded(picture) }
        }.start()
    }

    fun openPicture(picture: ServicePictureHolder) {
        view.onOpenPicture(picture)
    }
}
