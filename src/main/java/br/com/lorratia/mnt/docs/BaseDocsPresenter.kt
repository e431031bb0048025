package br.com.lorratia.mnt.docs

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.exception.MntDeviceException
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.sync.synchronizer.Connection
import br.com.lorratia.mnt.sync.synchronizer.MntRequest
import br.com.lorratia.mnt.sync.synchronizer.interceptors.MntRequestInterceptor
import com.google.gson.JsonObject
import io.realm.Realm
import io.realm.RealmQuery
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Presenter of the documents screen,
 * it logic is to manage the downloads in the application documents.
 *
 * All accesses that are made to this Presenter are asynchronous,
 * for the communication with the View, this communication is thrown in the [DocView].
 *
 * The downloaded documents are controlled via Realm Database and a locally cloned directory.
 */
open class BaseDocsPresenter(appPreferences: AppPreferences, val view: DocView) : MntRequest() {
    private val webserviceAddres: String = appPreferences.webserviceAddress!!
    /**
     * Posts view callbacks to the main thread from the worker threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isSyncing = false

    // region [ EndPoints ]
    /**
     * It allows to override the declaration of the listing endpoint.
     */
    protected open fun endPointOfListDoc() = "$webserviceAddres/doc/list/${view.baseType}/${view.baseCode!!}"

    /**
     * It allows to override the declaration of the delete endpoint
     */
    protected open fun endPointOfDeleteDoc(docId: String) =  "$webserviceAddres/ac9/${view.baseType}/${view.baseCode!!}/$docId"

    /**
     * It allows to override the declaration of the **creation of document information** or its **upload**.
     *
     * Returns the _end point_ absolute path for uploading using the given `fileName`.
     *
     * __Example:__ `a0000000-12-34-56-789abcdef.jpg`
     *
     * @param fileName Name until the extension of the document being uploaded.
     */
    protected open fun endPointOfCreateDoc(fileName: String) = "$webserviceAddres/doc/${view.baseType}/${view.baseCode}/$fileName"
    // endregion

    protected open fun queryById(query: RealmQuery<DocRealm>): RealmQuery<DocRealm> {
        return query.run {
            equalTo("baseType", view.baseType)
                    .equalTo("baseCode", view.baseCode)
        }
    }

    /**
     * It is loaded the document. If it's **has _OnLine_**,  fetch the updated document info.
     * The loading process is thread separated, on the screen indicates that is synchronized with the _ERP_.
     *
     * @param hasInternet Indicates that a communicate with the internet.
     */
    fun loadAllDocs(hasInternet: Boolean) {
        Thread(Runnable {
            view.onSyncStarted()
            if (lockDocsDownload()) {
                // The whole sync runs inside one Realm transaction on this thread. The finally
                // block commits it even after an exception, so changes made before the failure are
                // kept.
                Realm.getDefaultInstance()?.let { realm ->
                    realm.beginTransaction()

                    // Sincronizar somente se haver internet
                    if (hasInternet) {
                        try {
                            // synchronize runs only when baseCode is set, but the local list is
                            // still loaded and returned either way.
                            view.baseCode?.let { synchronize(realm) }
                        } catch (e: java.lang.Exception) { // Apanha Exceptions, que além dos IO Exceptions
                            onError(R.string.error_loading_docs)
                            Timber.i(e.message.toString())
                        } finally {
                            unlockDocsDownload()
                            val docsLocally = queryById(realm.where(DocRealm::class.java)).findAll()
                            val docList = DocHolder.fromRealm(docsLocally)
                            realm.commitTransaction()
                            realm.close()
                            view.onSyncFinished()
                            view.onDocsLoaded(docList)
                        }
                    } else {
                        unlockDocsDownload()
                        val docsLocally = queryById(realm.where(DocRealm::class.java)).findAll()
                        val docList = DocHolder.fromRealm(docsLocally)
                        realm.commitTransaction()
                        realm.close()
                        view.onSyncFinished()
                        view.onDocsLoaded(docList)
                    }
                }
            }
        }).start()
    }

    /**
     * Mount the list of documents on the _Protheus_.
     */
    @Throws(IOException::class)
    private fun requestDocsList(): List<DocHolder> {
        val request = buildBaseRequest()
                .get()
                .url(endPointOfListDoc())
                .build()
        val responseFromProtheus = client.newCall(request).execute()
        // The body is read and parsed before checkResponse is called on the response.
        val docsFromProtheus = searchListDocs(responseFromProtheus)

        checkResponse(responseFromProtheus)

        return docsFromProtheus
    }

    /**
     * Order matters. Records flagged as deleted also carry isOffline = true, so deleteInProtheus
     * must remove them before createInProtheus runs, or they would be uploaded again. The server
     * list is fetched only after those deletions.
     */
    @Throws(IOException::class)
    private fun synchronize(realm: Realm) {
        // Processa documentos deletados
        deleteInProtheus(realm)

        val docsFromProtheus = requestDocsList()
        // Keeps only synced records of this base whose keyProtheus is absent from the server list,
        // then deletes them. An empty list removes every synced record of the base. searchListDocs
        // also returns an empty list when the body does not parse.
        var realmQuery = queryById(realm.where(DocRealm::class.java))
                .equalTo("isOffline", false)
        for (docInProtheus in docsFromProtheus) {
            realmQuery = realmQuery.notEqualTo("keyProtheus", docInProtheus.keyProtheus)
        }
        realmQuery.findAll().deleteAllFromRealm()

        for (docInProtheus in docsFromProtheus) {
            // This lookup filters on baseType and baseCode directly rather than through queryById,
            // so an override of queryById does not change it.
            val docInRealm = docAlreadySaved(docInProtheus, realm)
            if (docInRealm == null) {
                // Se ainda não existe realiza o download
                val docInString = downloadFromProtheus(docInProtheus.urlProtheus!!)
                val path = saveInDirFromString(docInString, docInProtheus.fileName)

                // An empty path means nothing was written, so no record is stored and the next
                // sync tries the download again.
                if (path.isNotEmpty()) {
                    docInProtheus.pathLocal = path
                    realm.copyToRealm(DocHolder.toRealm(docInProtheus))
                } else {
                    Timber.i("problema ao baixar o doc do Protheus")
                }
            } else {
                // Se já existe atualiza o baseCode
                docInRealm.baseCode = docInProtheus.baseCode
            }
        }

        // Processa documentos offline para serem enviados ao Protheus
        createInProtheus(realm)
    }

    private fun updateOrderNumber(docInProtheus: DocHolder, realm: Realm) {
    }

    /**
     * Process the offline documents and send it for _Protheus_.
     */
    @Throws(IOException::class)
    private fun createInProtheus(realm: Realm) {
        // Runs inside the caller's transaction, so the field updates below are persisted by the
        // caller's commit. Records whose upload returns null stay offline and are retried on the
        // next sync. The loop walks a copy, because an uploaded record leaves the live results.
        var docsInRealm = queryById(realm.where(DocRealm::class.java)).equalTo("isOffline", true).findAll().toList()
        val docsInRealmSize = docsInRealm.size
        for (index in 0 until docsInRealmSize) {
            val docInRealm = docsInRealm[index]
            docInRealm?.let {
                // Records with an empty pathLocal are never uploaded. createDoc stores such a
                // record when the local copy could not be written.
                if (it.pathLocal.isNotEmpty()) {
                    val newKeyProtheus = requestUpload(it.pathLocal, it.fileName)
                    if (newKeyProtheus != null) {
                        it.keyProtheus = newKeyProtheus
                        it.urlProtheus = "$webserviceAddres/doc/$newKeyProtheus"
                        it.isOffline = false
                    }
                }
            }
        }
    }

    /**
     * Processes the documents that were deleted by the user, if and only if they were synced with the _ERP_
     */
    @Throws(IOException::class)
    private fun deleteInProtheus(realm: Realm) {
        if (view.baseCode != null) {
            var docsInRealm = queryById(realm.where(DocRealm::class.java)).equalTo("isDeleted", true).findAll()
            // Remote deletion is attempted only for records that have a keyProtheus. If
            // requestDeleteDoc throws, deleteAllFromRealm is not reached and the rest of
            // synchronize is skipped.
            if (docsInRealm != null && docsInRealm.isNotEmpty()) {
                val docsInRealmSize = docsInRealm.size
                for (index in 0 until docsInRealmSize) {
                    val docInRealm = docsInRealm[index]
                    docInRealm?.let {
                        if (it.keyProtheus.isNotEmpty()) {
                            requestDeleteDoc(it.keyProtheus)
                        }
                    }
                }
                docsInRealm.deleteAllFromRealm()
            }
        }
    }

    @Throws(IOException::class)
    private fun requestDeleteDoc(keyDoc: String) {

        val request = buildBaseRequest()
                .delete(RequestBody.create(null, ""))
                .url(endPointOfDeleteDoc(keyDoc))
                .build()
        val response = client.newCall(request).execute()

        checkResponse(response)
    }

    /**
     * Remove o documento do _Realm_.
     */
    private fun deleteDocInRealm(docInProtheus: DocHolder) {
        var realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Busca o Doc salvo pelo caminho local
        val docInRealm = queryById(realm.where(DocRealm::class.java).equalTo("pathLocal", docInProtheus.pathLocal)).findFirst()
        docInRealm?.let {
            it.deleteFromRealm()
        }
        realm.commitTransaction()
    }

    private fun deleteDocInProtheus(docInProtheus: DocHolder) {
        try {
            // Delete Doc in Protheus
            requestDeleteDoc(docInProtheus.keyProtheus)
        } catch (e: Throwable) {
            e.printStackTrace()
            Timber.i(Unit.toString())
            // A document the server holds is then flagged, so the next sync deletes it there.
            if (docInProtheus.keyProtheus.isNotEmpty()) throw e
        }
    }

    /**
     * Exibe a mensagem de erro na View.
     *
     * @param message Id do recurso de texto da mensagem.
     */
    open fun onError(message: Int) {
        view.showMessage(message)
    }

    /**
     * Search the documents on the _Protheus_ and mount the list of them.
     */
    private fun searchListDocs(response: Response): List<DocHolder> {
        val listNewDocs = mutableListOf<DocHolder>()
        try {
            // Any exception, including a null or non-array body, ends parsing. The entries parsed
            // before it are still returned. For example, a failure at index 2 of 5 yields 2 docs.
            val listString = response.body()?.string()
            val listJSON = JSONArray(listString)
            val length = listJSON.length()
            for (index in 0 until length) {
                val docList = listJSON.getJSONObject(index)
                val fileName = docList.getString("fileName")
                val keyProtheus = docList.getString("keyProtheus")
                val extension = docList.getString("extension")
                val baseType = view.baseType
                val urlProtheus = "$webserviceAddres/doc/$fileName"
                val baseCodeLocal = view.baseCodeLocal
                val baseCode = view.baseCode
                val docHolder = DocHolder(fileName, extension, baseType, baseCode, baseCodeLocal, keyProtheus, urlProtheus, pathLocal = "")
                listNewDocs.add(docHolder)
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
        return listNewDocs
    }

    /**
     * It extracts the _keyProtheus_ of the file received in _JSON_.
     */
    private fun extractDocInfo(responseString: String): String? {
        return try {
            JSONObject(responseString).getString("keyProtheus")
        } catch (e: JSONException) {
            return null
        }
    }

    /**
     * It downloads the document file and returns.
     *
     * **Example:** `a0000000-12-34-56-789abcdef.jpg`
     */
    @Throws(IOException::class)
    private fun downloadFromProtheus(docUrl: String): String? {
        try {
            val request = buildBaseRequest()
                    .get()
                    .url(docUrl)
                    .build()
            val response = client.newCall(request).execute()
            checkResponse(response)

            val string = response.body()?.string()
            // A body without a "doc" field throws JSONException. That exception is not an
            // IOException, so it is not wrapped below.
            return string?.run {
                val json = JSONObject(this)
                json.getString("doc")
            }
        } catch (e: IOException) {
            // IOException is rethrown as MntDeviceException.
            val message = e.message ?: "Erro desconhecido"
            throw MntDeviceException(message)
        }
    }

    /**
     * Save the downloaded document in _String_ for the directory.
     */
    private fun saveInDirFromString(docInString: String?, fileName: String): String {
        // Only a bare name passes. For example, "a/b.jpg" yields "b.jpg" from File.name and is
        // rejected, and "..\\x" is rejected for the backslash. This keeps a server-supplied name
        // from placing the file outside the docs directory.
        if (docInString != null && isPlainFileName(fileName)) {
            // Android Base64.decode throws IllegalArgumentException on malformed input. This
            // propagates out of synchronize to the caller's catch.
            val decodeDoc = Base64.decode(docInString, Base64.DEFAULT)
            ByteArrayInputStream(decodeDoc).use { `in` ->
                val file = FilesUtil.shared().allocateFile(fileName)
                FileOutputStream(file).use { out ->
                    val buffer = ByteArray(READ_BUFFER_SIZE)
                    var n = `in`.read(buffer)
                    while (n != -1) {
                        out.write(buffer, 0, n)
                        n = `in`.read(buffer)
                    }
                }
                return file.absolutePath
            }
        }
        return ""
    }

    /**
     * Checks that the name denotes a single file, without any directory component.
     */
    private fun isPlainFileName(fileName: String): Boolean {
        return fileName.isNotEmpty() &&
                fileName != "." &&
                fileName != ".." &&
                !fileName.contains('\\') &&
                File(fileName).name == fileName
    }

    private fun docAlreadySaved(docHolder: DocHolder, realm: Realm): DocRealm? {
        return realm.where(DocRealm::class.java).equalTo("baseType", view.baseType).equalTo("baseCode", view.baseCode).equalTo("keyProtheus", docHolder.keyProtheus).findFirst()
    }

    @Throws(IOException::class)
    private fun requestUpload(path: String, fileName: String): String? {
        // Below API 26 no upload is attempted. Documents therefore stay offline on those devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null

        try {
            println(fileName)
            println(path)

            val uri = FilesUtil.shared().createUriFromName(fileName)
            println(uri.path)

            // Base64.DEFAULT inserts line breaks every 76 characters in the encoded text.
            val docInBase64 = Base64.encodeToString(FilesUtil.shared().readUriToByteArray(uri), Base64.DEFAULT)

            if (docInBase64 != null) {
                val fillRequestBuilder = buildBaseRequest()

                // Normaliza o nome do arquivo na forma NFC antes de colocá-lo na URL.
                val normalisedFileName = Normalizer.normalize(fileName, Normalizer.Form.NFC)
                fillRequestBuilder.url(endPointOfCreateDoc(normalisedFileName))

                val body = JsonObject().apply {
                    addProperty("doc", docInBase64)
                }

                fillRequestBuilder.post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                val request = fillRequestBuilder.build()

                val response = client.newCall(request).execute()
                checkResponse(response)

                // Any failure in this block, including a missing "keyProtheus", ends with null.
                // Callers treat null as "keep the document offline".
                response.body()?.let {
                    val keyProtheus = extractDocInfo(it.string())
                    if (keyProtheus != null) {
                        return keyProtheus
                    }
                }
            }
        } catch (ignored: Exception) {
            Timber.e(ignored)
        }

        return null
    }

    /**
     * Locks the download clearance.
     *
     * @return True if [isSyncing] was not locked.
     */
    @Synchronized
    private fun lockDocsDownload(): Boolean {
        // Synchronized so that two load threads cannot both acquire the flag. A thread that fails
        // to acquire it does nothing further.
        return if (isSyncing) {
            false
        } else {
            isSyncing = true
            true
        }
    }

    /**
     * Unlocking the download lock.
     */
    private fun unlockDocsDownload() {
        this.isSyncing = false
    }


    fun createDoc(uri: Uri) {
        handler.post(Runnable { view.onSyncStarted() })
        Thread(Runnable {
            // The document starts as offline with an empty key. The finally block decides between
            // an offline and an online record from whether the key, path and name are empty.
            var doc = DocHolder("", "", view.baseType, view.baseCode, keyProtheus = "", urlProtheus = "", isOffline = true, isDeleted = false, pathLocal = "")
            try {
                var filePathLocal = createDocInDir(uri)
                filePathLocal?.let {
                    doc.pathLocal = it.first
                    doc.fileName = it.second
                }
                if (doc.pathLocal.isNotEmpty() && doc.fileName.isNotEmpty()) {
                    val newKeyProtheus = requestUpload(doc.pathLocal, doc.fileName)
                    newKeyProtheus?.let {
                        doc.keyProtheus = it
                        doc.urlProtheus = "$webserviceAddres/doc/$it"
                        doc.isOffline = false
                    }
                }
            } catch (e: java.lang.Exception) {
                // Only logged, as nothing on this thread could catch it. If the copy failed, the
                // finally block saves the record offline with an empty path.
                Timber.e(e)
            } finally {
                // An empty key, path or name means the upload did not complete. The record is then
                // kept for createInProtheus to retry.
                if (doc.keyProtheus.isEmpty() || doc.pathLocal.isEmpty() || doc.fileName.isEmpty()) {
                    createDocOffLine(doc)
                    handler.post { view.showMessage(R.string.doc_is_offline) }
                } else {
                    createDocOnLine(doc)
                }
                handler.post { view.onDocLoaded(doc); view.onSyncFinished() }
            }
        }).start()
    }

    /**
     * If the online document was upload, we create a document in _Realm_
     *
     * @param doc Document [DocHolder] loaded
     */
    private fun createDocOnLine(doc: DocHolder) {
        var realm = Realm.getDefaultInstance()
        realm?.let {
            // Cria um DocRealm com base no DocHolder
            val docInRelm = DocHolder.toRealm(doc)
            realm.beginTransaction()
            doc.isOffline = false
            realm.copyToRealm(docInRelm)
            realm.commitTransaction()
        }
    }

    /**
     * If the offline document was no upload, we create other document in _Realm_ to sync later.
     *
     * @param doc Document [DocHolder] loaded
     */
    private fun createDocOffLine(doc: DocHolder) {
        var realm = Realm.getDefaultInstance()
        realm?.let {
            // Cria um DocRealm com base no DocHolder
            val docInRelm = DocHolder.toRealm(doc)
            realm.beginTransaction()
            doc.isOffline = true
            realm.copyToRealm(docInRelm)
            realm.commitTransaction()
        }
    }

    /**
     * Writes the new document in the _file directory_
     *
     * @return [Pair] com _path_ e nome do documento
     */
    private fun createDocInDir(uri: Uri): Pair<String, String>? {
        try {
            // Returns null if any FilesUtil step returns null. Any exception is replaced by a
            // generic message.
            return FilesUtil.shared().getNameFile(uri)?.let { fileName ->
                FilesUtil.shared().allocateFile(fileName)?.let { outputFile ->
                    FilesUtil.shared().readUriToNewFile(uri, outputFile)?.let {
                        Pair(it, fileName)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            throw java.lang.Exception("Erro ao gravar o arquivo no diretório local!")
        }
    }

    /**
     * Deletes the local docs directory.
     */
    fun deleteAllTheDocs() {
        FilesUtil.shared().docsPath.build().path!!.also {
            File(it).run {
                // The documents inside go with the directory.
                if (!deleteRecursively()) {
                    Timber.d("Could not delete the docs directory")
                    Timber.d(if (exists()) "It still exists, something is wrong" else "It was deleted before")
                }
            }
        }
    }

    /**
     * Callback [DocView.openFile] to open the file at _file path_.
     *
     * @param path File path [PathLocal][DocHolder.pathLocal]
     */
    fun openFile(path: String) {
        view.openFile(path)
    }

    fun deleteDoc(context: Context, docHolder: DocHolder) {
        handler.post(Runnable { view.onSyncStarted() })

        Thread(Runnable {
            try {
                // Without internet, the removal is deferred to the next sync through
                // deleteDocOffLine.
                if (!hasInternet(context)) {
                    deleteDocOffLine(docHolder)
                    handler.post { view.showMessage(R.string.done_offline) }
                } else {
                    // Delete Doc in Protheus
                    deleteDocInProtheus(docHolder)

                    // Delete Doc in Realm
                    deleteDocInRealm(docHolder)

                    // Delete Doc in Directory
                    FilesUtil.shared().deleteFileByName(context, docHolder.fileName)
                }
            } catch (e: Exception) {
                deleteDocOffLine(docHolder)
                handler.post { view.showMessage(R.string.done_offline) }
            } finally {
                view.onDocDeleted(docHolder)
                view.onSyncFinished()
            }
        }).start()
    }


    private fun deleteDocOffLine(docHolder: DocHolder) {
        try {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()

            queryById(realm.where(DocRealm::class.java)
                    .equalTo("pathLocal", docHolder.pathLocal))
                    .findFirst()?.also {
                        // A record never sent to the server is removed at once. Any other record
                        // is flagged isDeleted and isOffline, so the next sync deletes it remotely
                        // and then locally.
                        if (it.isOffline && !it.isDeleted) {
                            it.deleteFromRealm()
                        } else {
                            it.isDeleted = true
                            it.isOffline = true
                        }
                    }

            realm.commitTransaction()
        } catch (e: Throwable) {
            e.printStackTrace()
            Timber.i(Unit.toString())
        }
    }

    companion object {
        private const val READ_BUFFER_SIZE = 8192
    }

    init {
        // client is the field inherited from MntRequest. Every request here uses 60-second connect
        // and read timeouts and both interceptors.
        with(OkHttpClient.Builder()) {
            connectTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            addInterceptor(MntRequestInterceptor())
            addInterceptor(Connection.loggingInterceptor)

            client = build()
        }
        isSyncing = false
    }
}
