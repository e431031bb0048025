/*
 * Base screen for a service's pictures. It shows them in a grid and lets the user add problem or
 * solution photos from the camera or gallery, or draw a signature. Each add action runs in this
 * order: a click, a storage permission request, the camera, gallery or signature screen, and then
 * a call to basePictureService.uploadPhoto. The service then reports back through the
 * ServicePictureView callbacks, which run on the UI thread to update the adapter and switch
 * between the grid, the loader and the empty view. The file and type of a capture in progress are
 * kept in servicePictureModel, saved with the instance state, because the camera or signature
 * screen returns later.
 */
package br.com.lorratia.mnt.ui.fragment.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.PictureTypeDef
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.core.MntFragment
import br.com.lorratia.mnt.services.business.FeatureSupportService
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.invisible
import br.com.lorratia.mnt.services.extensions.android.sdk.observeClicks
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.synchronizer.photos.BasePictureService
import br.com.lorratia.mnt.sync.synchronizer.photos.ServicePictureView
import br.com.lorratia.mnt.ui.activity.ImageViewerActivity
import br.com.lorratia.mnt.ui.activity.SignatureActivity
import br.com.lorratia.mnt.ui.components.adapter.PicturesGridAdapter
import br.com.lorratia.mnt.ui.service.request.view.ServicePictureModel

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_pictures.view.*

abstract class BasePicturesFragment : MntFragment(), ServicePictureView {
    // Collects the subscriptions from permission requests and click streams started by this
    // fragment.
    protected val disposables: CompositeDisposable = CompositeDisposable()

    // Supplied by the subclass; it loads and uploads pictures and reports results through this
    // fragment's ServicePictureView callbacks.
    abstract val basePictureService: BasePictureService
    // Picture type of the pending gallery pick; it is set just before the gallery opens.
    private var currentImageType: Int? = null

    // Created in configureViews. onSyncStarted reads it with !!, so configureViews must run before
    // any sync starts.
    protected var adapter: PicturesGridAdapter? = null

    // The adapter starts empty; items arrive through onPicturesLoaded and onPictureLoaded.
    protected open fun makeGridAdapter(picturesGrid: GridView): PicturesGridAdapter = PicturesGridAdapter(
        requireActivity(),
        basePictureService,
        ArrayList()
    )

    abstract fun trackProblemPictureEvent()
    abstract fun trackSolutionPictureEvent()

    // File and type of the camera or signature capture in progress, read by onActivityResult to
    // know what to upload.
    private var servicePictureModel: ServicePictureModel? = null

    // Picks an image from the gallery and uploads it with the type chosen before launching
    private val getGallery: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            try {
                // If no type was recorded, the picked image is not uploaded.
                currentImageType?.let {
                    // Copies the picked content into a local image file; a null result skips the
                    // upload.
                    val img = FilesUtil.shared().createImageInDir(uri)
                    if (img != null) {
                        basePictureService.uploadPhoto(img, it)
                    }
                }
            } catch (foe: Exception) {
                Toast.makeText(context, "Não foi possível gravar a imagem!", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pictures, container, false)
    }

    protected open fun configureViews(root: View) {
        // The adapter must be attached to the grid before any load callback adds items.
        adapter = makeGridAdapter(root.picturesGrid)
        root.picturesGrid.adapter = adapter
        root.takePictureFab.setIconAnimated(false)
        // Colours of the pull-to-refresh spinner, which is stopped in onSyncFinished.
        root.synchronizePictures.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
    }

    override fun onOpenPicture(picture: ServicePictureHolder) {
        // The stored type picks the viewer title: 1 gives the problem title, 2 the solution title,
        // and any other value, such as 3, the signature title.
        val title = when (picture.type) {
            TAKE_PROBLEM_PICTURE -> R.string.problem_picture
            TAKE_SOLUTION_PICTURE -> R.string.solution_picture
            else -> R.string.signature
        }
        val context = requireContext()
        val intent = Intent(context, ImageViewerActivity::class.java)
        intent.putExtra("title", getString(title))
        intent.putExtra("picture", picture)
        context.startActivity(intent)
    }

    // Service callbacks may come from other threads, so UI work is posted to the activity; if the
    // fragment is detached, activity is null and the action is skipped.
    fun runOnActivity(action: () -> Unit) {
        activity?.runOnUiThread {
            action()
        }
    }

    protected open fun setFabButton(enable: Boolean) {
        if (enable) {
            view?.takePictureFab?.visible()
        } else {
            view?.takePictureFab?.gone()
        }
    }

    override fun onSyncStarted() {
        runOnActivity {
            view?.run {
                // The grid stays in place but is dimmed and disabled. The loader replaces it only
                // when the adapter is empty: a first load with 0 items shows the spinner, while a
                // refresh of 5 pictures leaves them visible at half opacity.
                picturesGrid.isEnabled = false
                picturesGrid.alpha = 0.5f
                if (adapter!!.count < 1) {
                    picturesLoader.visible()
                    picturesGrid.invisible()
                    viewNoResults.invisible()
                }
                setFabButton(false)
            }
        }
    }

    override fun onSyncFinished() {
        runOnActivity {
            view?.run {
                // Undoes everything onSyncStarted changed and also stops the pull-to-refresh
                // indicator.
                synchronizePictures.isRefreshing = false
                picturesGrid.isEnabled = true
                picturesGrid.alpha = 1f
                picturesLoader.gone()
                setFabButton(true)
            }
        }
    }

    override fun onPicturesLoaded(pictures: List<ServicePictureHolder>) {
        runOnActivity {
            // On an empty list the grid is hidden and the adapter's items are cleared.
            if (pictures.isEmpty()) {
                view?.picturesGrid?.invisible()
                view?.viewNoResults?.visible()
                adapter?.clear()
            } else {
                view?.picturesGrid?.visible()
                view?.viewNoResults?.invisible()
                // Clearing first makes a reload replace the list instead of appending to it.
                adapter?.clear()
                adapter?.addAll(pictures)
            }
        }
    }

    override fun onPictureLoaded(picture: ServicePictureHolder) {
        runOnActivity {
            adapter?.add(picture)
            // Adding the first picture after an empty state brings the grid back and hides the
            // empty view.
            if (adapter != null && !adapter!!.isEmpty) {
                view?.picturesGrid?.visible()
                view?.viewNoResults?.invisible()
            }
        }
    }

    override fun onPictureDeleted(path: String) {
        runOnActivity {
            // Pictures are removed by file path; removing the last one switches to the empty view.
            adapter?.remove(path)
            if (adapter != null && adapter!!.isEmpty) {
                view?.picturesGrid?.invisible()
                view?.viewNoResults?.visible()
            }
        }
    }

    override fun showMessage(message: Int) {
        runOnActivity { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }

    // Loading only starts after storage permission is granted. On denial, onSyncFinished is called
    // so the refresh spinner stops and the grid is enabled again.
    protected fun loadAllPictures() {
        disposables.add(
            FilesUtil.shared().requestPermissions(this)
                .subscribe { granted ->
                    if (granted) {
                        basePictureService.loadAllPictures(requireContext())
                    } else {
                        showMessage(R.string.the_app_needs_permission_to_save_images)
                        onSyncFinished()
                    }
                })
    }

    protected open fun bindAllListeners(root: View) {
        // The request codes 1, 2 and 3 passed here also serve as the picture types uploaded later.
        root.takeSolutionPicture.observeClicks().subscribe { takePicture(TAKE_SOLUTION_PICTURE) }.also { disposables.add(it) }
        root.takeProblemPicture.observeClicks().subscribe { takePicture(TAKE_PROBLEM_PICTURE) }.also { disposables.add(it) }
        root.button_signature.observeClicks().subscribe { signOrder(DRAW_SIGNATURE) }.also { disposables.add(it) }

        bindPullToRefreshListener(root)
    }

    protected fun bindPullToRefreshListener(root: View) {
        root.synchronizePictures.setOnRefreshListener {
            loadAllPictures()
        }
    }

    // If permission is denied, nothing happens and no message is shown.
    private fun takePicture(@PictureTypeDef type: Int) {
        disposables.add(
            FilesUtil.shared().requestPermissions(this)
                .subscribe { isGranted ->
                    if (isGranted) {
                        chooseFromCameraOrGallery(type)
                    }
                }
        )
    }

    private fun chooseFromCameraOrGallery(type: Int) {
        // Without docs support the gallery is not offered, and the camera opens directly.
        if (!FeatureSupportService.hasDocsSupport()) {
            chooseCamera(type)
            return
        }
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.camera_or_gallery)
            .setNegativeButton(R.string.photo) { _, _ ->
                chooseCamera(type)
            }
            .setPositiveButton(R.string.galery) { _, _ ->
                currentImageType = type
                // The gallery result returns to getGallery, which uploads with currentImageType.
                getGallery.launch("image/*")
            }.show()
    }

    private fun chooseCamera(type: Int) {
        // The camera writes into this empty file through a provider content URI.
        val file = FilesUtil.shared().createEmptyFile(".jpg")
        val contentUri =
            FilesUtil.shared().createUriWithProvider(requireContext(), file)
        val takePictureIntent = FilesUtil.shared().createCaptureIntent(contentUri)

        // The model is stored before launching the camera, and the picture type doubles as the
        // request code so onActivityResult can tell captures apart.
        servicePictureModel = ServicePictureModel(type, file)
        startActivityForResult(takePictureIntent, type)
    }

    private fun signOrder(type: Int) {
        disposables.add(
            FilesUtil.shared().requestPermissions(this)
                .subscribe { isGranted ->
                    if (isGranted) {
                        val file = FilesUtil.shared().createEmptyFile(".jpg")
                        servicePictureModel = ServicePictureModel(type, file)
                        val intent = Intent(requireContext(), SignatureActivity::class.java)
                        // The model with the empty file goes to SignatureActivity in the "picture"
                        // extra; on success the same file is uploaded.
                        intent.putExtra("picture", servicePictureModel)
                        startActivityForResult(intent, type)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored, and servicePictureModel keeps its last value.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // The request code is passed on as the picture type; for example, a signature result
            // (code 3) uploads the model's file with type 3.
            TAKE_PROBLEM_PICTURE, TAKE_SOLUTION_PICTURE, DRAW_SIGNATURE -> basePictureService.uploadPhoto(servicePictureModel!!.file, requestCode)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (servicePictureModel != null) {
            // Keeps the pending file if the fragment is recreated while the camera or signature
            // screen is open.
            outState.putParcelable(STATE_PICTURE_MODEL, servicePictureModel)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // The model is only replaced when the bundle holds one; otherwise the current value
            // stays.
            savedInstanceState.getParcelable<ServicePictureModel>(STATE_PICTURE_MODEL)?.let {
                servicePictureModel = it
            }
        }
    }

    companion object {
        const val TRACK_PROBLEM_PICTURE_EVENT = "problem"
        const val TRACK_SOLUTION_PICTURE_EVENT = "solution"

        private const val STATE_PICTURE_MODEL = "STATE_PICTURE_MODEL"
        /**
         * These values serve both as request codes and as picture types for uploads and viewer
         * titles.
         */
        private const val TAKE_PROBLEM_PICTURE = 1
        private const val TAKE_SOLUTION_PICTURE = 2
        private const val DRAW_SIGNATURE = 3
    }
}
