package br.com.lorratia.mnt.services.device

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.format.DateFormat
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.exception.MntDeviceException
import br.com.lorratia.mnt.business.util.hasInternet
import br.com.lorratia.mnt.docs.BaseDocsPresenter
import br.com.lorratia.mnt.docs.DocHolder
import br.com.lorratia.mnt.docs.DocRealm
import br.com.lorratia.mnt.docs.DocView
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.glide.GlideApp
import br.com.lorratia.mnt.services.glide.GlideRequest
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.realm.Realm
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.concurrent.ExecutionException
import timber.log.Timber

/**
 * Process-wide singleton created through init and read through shared. It keeps the Application
 * rather than an Activity, so it can outlive any screen.
 */
class FilesUtil
/**
 * FilesUtil constructor.
 *
 * @param application the running application.
 */
private constructor(private val application: Application) {

  /**
   * Create Jpeg file for placing captured photo.
   *
   * @return an empty file
   */
  @Throws(IOException::class)
  fun createEmptyFile(extension: String = ".jpg"): File {
    // createTempFile puts random digits between the date prefix and the extension, so two files
    // made in the same second still get distinct names. The date prefix is 19 characters, above
    // the 3-character minimum that createTempFile requires.
    return File.createTempFile(createDateName(),
        extension,
        application.getExternalFilesDir(null))
  }

  /**
   * Cria um intent para a câmera com um Uri escolhido.
   *
   * @param outputUri o Uri para ser escrito.
   * @return o [Intent]
   */
  fun createCaptureIntent(outputUri: Uri): Intent {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
      // Grant flags only reach Uris in the intent's data or ClipData. On these versions the output
      // Uri is also attached as ClipData so that the camera app is allowed to write to it.
      intent.clipData = ClipData.newRawUri("", outputUri)
    }
    return intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
  }

  /**
   * Get the Image Uri with the correct path from the .png file.
   *
   * @param fileName file name
   * @return Uri of the file with the correct path.
   */
  fun getImageUri(fileName: String): Uri =
      createUriWithProvider(application, getFileUri("$fileName.png"))

  fun getFileUri(fileName: String) = File(application.getExternalFilesDir(null), fileName)

  /**
   * Solicita as permissões de câmera e de imagens que ainda não foram concedidas.
   *
   * @param rxPerms o [RxPermissions] usado para a solicitação.
   * @return um [Observable] com o resultado da solicitação.
   */
  private fun createPermissionObservable(rxPerms: RxPermissions): Observable<Boolean> {

    // From API 33 the broad storage permissions give way to READ_MEDIA_IMAGES, so each branch asks
    // only for what applies to its version.
    val requiredPermissions: Iterable<String> = if (Build.VERSION.SDK_INT >= 33) {
      listOf(
          Manifest.permission.CAMERA,
          Manifest.permission.READ_MEDIA_IMAGES)
    } else {
      listOf(
          Manifest.permission.CAMERA,
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    // Only permissions not yet granted are requested. When all are granted, true is emitted
    // without prompting the user.
    val permissionsToRequest = requiredPermissions.filter { !rxPerms.isGranted(it) }
        .toTypedArray()

    return when {
      permissionsToRequest.isNotEmpty() -> {
        // A failed request becomes a single false, so subscribers never receive onError.
        rxPerms.request(*permissionsToRequest).onErrorResumeNext(Observable.just(false))
      }
      else -> {
        Observable.just(true)
      }
    }
  }

  /**
   * Realiza o request das permissões necessárias de câmera e de imagens.
   *
   * @param fragment O fragment que solicita as permissões.
   * @return um [Observable] com o resultado da solicitação.
   */
  fun requestPermissions(fragment: Fragment): Observable<Boolean> {
    return createPermissionObservable(RxPermissions(fragment))
  }

  /**
   * Realiza o request das permissões necessárias de câmera e de imagens.
   *
   * @param activity A activity que solicita as permissões.
   * @return um [Observable] com o resultado da solicitação.
   */
  fun requestPermissions(activity: AppCompatActivity): Observable<Boolean> {
    return createPermissionObservable(RxPermissions(activity))
  }

  val picturesPath: Uri.Builder get() {
    return Uri.Builder().path(application.getExternalFilesDir(null)?.absolutePath)
        .appendPath("pictures")
        .appendPath("mntng")
  }

  val docsPath: Uri.Builder get() {
    return Uri.Builder().path(application.getExternalFilesDir(null)?.absolutePath)
        .appendPath("docs")
        .appendPath("mntng")
  }

  /**
   * Create a loading placeholder to be used while a Glidee gets its Bitmap.
   *
   * @return a placeholder.
   */
  fun buildLoaderPlaceholder(): CircularProgressDrawable {
    return CircularProgressDrawable(application).apply {
      setStyle(CircularProgressDrawable.LARGE)
      setColorSchemeColors(ContextCompat.getColor(application, R.color.indigo))
      start()
    }
  }

  // The equipment code is the cache signature, so the same Uri under a different code is a
  // separate entry. A failed load shows the equipment drawable.
  private fun makeBaseGlide(equipmentCode: String, pictureUri: Uri): GlideRequest<Bitmap> =
      GlideApp.with(application)
          .asBitmap()
          .load(pictureUri)
          .signature(ObjectKey(equipmentCode))
          .error(R.drawable.equipment)

  @Throws(InterruptedException::class, ExecutionException::class)
  fun makeBitmapBuffer(equipmentCode: String, pictureUri: Uri): Bitmap {
    // Both caches are skipped, so every call decodes the image again.
    val baseGlide = makeBaseGlide(equipmentCode, pictureUri).skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)

    return try {
      // This blocks the calling thread. It first tries a 500x500 center crop and, on any failure,
      // retries at the source size. Errors from the retry propagate to the caller.
      baseGlide.override(500, 500).centerCrop().submit().get()
    } catch (e: Exception) {
      baseGlide.submit().get()
    }
  }

  /**
   * Create an empty file in the app's external files directory and return its [java.io.File].
   *
   * @param name name of the file, with the extension.
   * @return the [java.io.File].
   */
  @Throws(IOException::class, MntDeviceException::class)
  fun allocateFile(name: String): File {
    val pictureFile = File(application.getExternalFilesDir(null)?.absolutePath, name)
    // An existing file is kept and returned with its current contents.
    if (!pictureFile.createNewFile()) {
      Timber.w("File ${pictureFile.path} not created, it already exists")
    }
    return pictureFile
  }

  /**
   * Read an input uri and store at a new File.
   *
   * @param uri the input returned from an intent.
   * @param file the file to contain the input.
   * @return the file absolutePath as [String].
   */
  @Throws(IOException::class)
  fun readUriToNewFile(uri: Uri, file: File): String? {
    // Returns null only when the resolver yields no stream. Otherwise the target file is
    // overwritten with the Uri's bytes.
    application.contentResolver.openInputStream(uri)?.use { input: InputStream ->
      FileOutputStream(file).use { output ->
        val buffer = ByteArray(READ_BUFFER_SIZE) // or other buffer size
        var read = input.read(buffer)
        while (read != -1) {
          output.write(buffer, 0, read)
          read = input.read(buffer)
        }
      }
      return file.absolutePath
    }
    return null
  }

  /**
   * Read an input uri to a [ByteArray].
   *
   * @param uri the input returned from an intent.
   * @return the data [ByteArray].
   */
  @Throws(IOException::class)
  fun readUriToByteArray(uri: Uri): ByteArray {
    val contentResolver = application.contentResolver
    // When the resolver yields no stream, this returns an empty array.
    ByteArrayOutputStream().let { out ->
      contentResolver.openInputStream(uri)?.use { input: InputStream ->
        val buffer = ByteArray(READ_BUFFER_SIZE) // or other buffer size
        var read = input.read(buffer)
        while (read != -1) {
          out.write(buffer, 0, read)
          read = input.read(buffer)
        }
      }
      return out.toByteArray()
    }
  }

  /**
   * Get the display name of the uri, or the last segment of its path when there is none.
   */
  fun getNameFile(uri: Uri?): String? {
    var result: String? = null
    // A null uri skips the query, and the method returns null.
    val returnCursor = if (uri != null) application.contentResolver.query(uri, null, null, null, null) else null
    try {
      if (returnCursor != null && returnCursor.moveToFirst()) {
        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        result = if (nameIndex >= 0) returnCursor.getString(nameIndex) else null
      }
      if (result != null) {
        return result
      }

      val path = uri?.path
      result = path
      if (path != null) {
        // Keeps the last path segment, for example "/a/b/c.jpg" gives "c.jpg". A path with no
        // slash is returned whole.
        val cut = path.lastIndexOf("/")
        if (cut != -1) {
          result = path.substring(cut + 1)
        }
      }
    } catch (ex: Exception) {
      Timber.i(ex)
    } finally {
      returnCursor?.close()
    }
    return result
  }


  private fun getNameAndExtensionFromFullName(fullName: String?): Pair<String?, String?> {
    var baseName: String? = null
    var extension: String? = null
    if (fullName == null || !fullName.contains(".")) {
      return Pair(baseName, extension)
    }

    // Splits at the first dot, so "a.tar.gz" gives ("a", "tar.gz"). A name without a dot gives
    // (null, null).
    val delimiterPosition = fullName.indexOf(".")
    baseName = fullName.substring(0, delimiterPosition)
    extension = fullName.substring(delimiterPosition + 1)
    return Pair(baseName, extension)
  }

  fun createUriWithProvider(context: Context, file: File): Uri {
    // The authority must match the provider declared in the manifest. The file must lie under one
    // of its configured paths, or FileProvider throws IllegalArgumentException.
    return FileProvider.getUriForFile(context, MNT_AUTHORITY, file)
  }

  private fun createDateName(): String {
    return DateFormat.format("yyyy-MM-dd-HH-mm-ss", Date()).toString()
  }

  fun deleteFileByName(context: Context, fileName: String) =
      deleteFile(context, File(application.getExternalFilesDir(null), fileName))

  private fun deleteFile(context: Context, file: File) {
    val uri = createUriWithProvider(context, file)
    try {
      // Deletion goes through the provider Uri, not File.delete. A SecurityException is logged and
      // not rethrown.
      val rows = context.contentResolver.delete(uri, null, null)
      if (rows > 0) {
        Timber.i("deletou ${uri.path}")
      } else {
        Timber.i("NAO deletou ${uri.path}")
      }
    } catch (e: SecurityException) {
      e.printStackTrace()
      Timber.i(Unit.toString())
    }
  }

  fun deleteAllFiles(context: Context) {
    application.getExternalFilesDir(null)?.listFiles()?.forEach { file: File ->
      /* If file is not a directory OR it's a directory with name pictures */
      if (!file.isDirectory || file.name == "pictures") {
        file.walkBottomUp().forEach { deleteFile(context, it) }
      }
    }
  }

  fun createUriFromName(fileName: String): Uri {
    val file = File(application.getExternalFilesDir(null), fileName)
    return createUriWithProvider(application, file)
  }

  @Throws(IOException::class)
  fun createImageInDir(uri: Uri): File? {

    val createEmptyFile = createEmptyFile(".jpg")
    val readUriToNewFile = readUriToNewFile(uri, createEmptyFile)

    // On a null result the empty file created above is left on disk.
    if (readUriToNewFile != null) {
      return createEmptyFile
    }

    return null
  }

  /**
   * Primeiramente ocorre a atualização da coluna baseCode;
   * Em seguida a coluna baseCodeLocal.
   */
  fun updateCodeForDocs(localId: String, oldId: String, newId: String) {
    // Both columns are changed in one transaction. Only documents with baseType "order" and
    // baseCode equal to oldId are touched.
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    realm.where(DocRealm::class.java).equalTo("baseCode", oldId).equalTo("baseType", "order")
        .findAll().forEach {
          it.baseCode = newId
          it.baseCodeLocal = localId
        }

    realm.commitTransaction()
    realm.close()
  }


  /**
   * Carrega todos os documentos do código informado.
   */
  fun uploadDocs(localCode: String, newCode: String, type: String, context: Context = application) {
    // Headless view: every callback does nothing and delete confirmation always returns true, so
    // the presenter runs without a screen.
    val view = object : DocView {

      override val baseCodeLocal: String
        get() = localCode
      override val baseCode: String
        get() = newCode

      override fun onDocsLoaded(listHolders: List<DocHolder>?) {
        /* Não Implementado. */
      }

      override val baseType: String
        get() = type

      override fun onDocLoaded(holder: DocHolder) {
        /* Não Implementado. */
      }

      override fun onDocDeleted(docHolder: DocHolder) {
        /* Não Implementado. */
      }

      override fun openDeletDialog(docHolder: DocHolder): Boolean {
        return true
      }

      override fun openFile(path: String) {
        /* Não Implementado. */
      }

      override fun showMessage(message: Int) {
        /* Não Implementado. */
      }

      override fun onSyncStarted() {
        /* Não Implementado. */
      }

      override fun onSyncFinished() {
        /* Não Implementado. */
      }

    }
    // Connectivity is checked once, before loading starts.
    val isOnline = hasInternet(context)
    BaseDocsPresenter(AppPreferences.shared(), view).loadAllDocs(isOnline)
  }

  companion object {

    /**
     * The FilesUtil singleton instance.
     */
    private var instance: FilesUtil? = null
    /**
     * Initialize the FilesUtil instance.
     *
     * @param application the application that the class will contain.
     * @return the [FilesUtil] instance.
     */
    @JvmStatic
    fun init(application: Application): FilesUtil {
      // Only the first Application passed is kept. Later calls return the existing instance and
      // ignore their argument.
      if (instance == null) {
        instance = FilesUtil(application)
      }
      return instance!!
    }
    /**
     * Get FilesUtil instance.
     *
     * @return the [FilesUtil] instance.
     */
    @JvmStatic
    fun shared(): FilesUtil {
      if (instance == null) {
        // Calling this before init throws.
        throw RuntimeException("Sorry, you must initialize the instance first.")
      }
      return instance!!
    }

    /**
     * Constant store the Authority String used in the AndoridManifest file.
     */
    private const val MNT_AUTHORITY = "br.com.lorratia.mnt.fileprovider"
    /**
     * Constant store the custom buffer size for reading a URI.
     */
    private const val READ_BUFFER_SIZE = 8192
  }
}
