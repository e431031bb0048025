/*
 * Shows the pictures attached to a service request, and lets the user add pictures only when the
 * request allows it. Setup is event-driven: onStart subscribes to the event bus and notifies the
 * presenter, then a DataReadyEvent supplies the request, sets the service codes and builds the
 * views, listeners and picture list. The request's situation decides a disabled mode, which the
 * view overrides consult. A Koin scope named REQUEST_IMAGES_SCREEN opens with the view and closes
 * when the fragment is removed.
 */
package br.com.lorratia.mnt.ui.service.request.view.pages.images

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.repositories.service.request.composed.models.ServiceRequestVO
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.registerEventBus
import br.com.lorratia.mnt.services.extensions.android.sdk.unregisterEventBus
import br.com.lorratia.mnt.services.extensions.trackers.trackPictureEvent
import br.com.lorratia.mnt.sync.synchronizer.photos.RequestPictureService
import br.com.lorratia.mnt.ui.components.adapter.PicturesGridAdapter
import br.com.lorratia.mnt.ui.fragment.base.BasePicturesFragment
import br.com.lorratia.mnt.ui.service.request.view.RequestViewContract

import com.github.clans.fab.FloatingActionMenu

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.android.scope.ext.android.getOrCreateScope
import org.koin.android.scope.ext.android.getScope
import org.koin.core.parameter.parametersOf

class RequestImagesFragment : BasePicturesFragment() {

    private val presenter: RequestViewContract.Presenter by inject()

    override val basePictureService: RequestPictureService by inject { parametersOf(this) }

    private lateinit var model: ServiceRequestVO

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // getOrCreate reuses the existing scope when the view is recreated instead of failing on a
        // duplicate.
        getOrCreateScope("REQUEST_IMAGES_SCREEN")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Passes the disabled-mode flag so the grid adapter matches whether the request can be edited.
     */
    override fun makeGridAdapter(picturesGrid: GridView) =
        PicturesGridAdapter(
            requireActivity(),
            basePictureService,
            mutableListOf(),
            isInDisabledMode()
        )

    override fun configureViews(root: View) {
        super.configureViews(root)

        if (isInDisabledMode()) {
            root.findViewById<FloatingActionMenu>(R.id.takePictureFab).gone()
        }
    }

    /**
     * In disabled mode the button stays hidden, whatever visibility the caller asks for.
     */
    override fun setFabButton(visible: Boolean) {
        if (isInDisabledMode()) {
            super.setFabButton(false)
        } else {
            super.setFabButton(visible)
        }
    }

    /**
     * In disabled mode only pull-to-refresh is bound, skipping every other listener that super
     * would bind.
     */
    override fun bindAllListeners(root: View) {
        if (isInDisabledMode()) {
            bindPullToRefreshListener(root)
        } else {
            super.bindAllListeners(root)
        }
    }

    override var serviceCode: String? = null

    /**
     * Assigned in onDataAvailable; reading it before the first DataReadyEvent throws, because it
     * is lateinit.
     */
    override lateinit var localServiceCode: String

    override fun onStart() {
        super.onStart()
        // Subscribes before notifying the presenter, so a DataReadyEvent posted in response can
        // reach this fragment.
        registerEventBus()
        presenter.onRequestImagesPageReady()
    }

    override fun onStop() {
        // Unsubscribes before super.onStop, so no event is handled while the fragment is stopped.
        unregisterEventBus()
        super.onStop()
    }

    override fun onDestroy() {
        disposables.clear()
        // Closes the scope only when the fragment is being removed, so it survives a destroy that
        // is followed by recreation.
        if (isRemoving) getScope("REQUEST_IMAGES_SCREEN").close()
        super.onDestroy()
    }

    /**
     * Requires that model is already set, since it is lateinit. Only situations "A" and "D" allow
     * editing; for example, "B" returns true.
     */
    private fun isInDisabledMode(): Boolean {
        val request = model.component1()
        return !(request.situation == "A" || request.situation == "D")
    }

    /**
     * Runs on the main thread because it touches views. If the fragment has no view yet, the model
     * and codes are stored but nothing is drawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDataAvailable(event: DataReadyEvent) {
        model = event.model
        val request = model.component1()
        localServiceCode = request.localId
        serviceCode = request.serviceRequest
        view?.run {
            // The model and codes must be assigned first, because the overrides called here read
            // isInDisabledMode and the service codes.
            configureViews(this)
            bindAllListeners(this)
            loadAllPictures()
        }
    }

    /**
     * Both picture kinds log the same event and are told apart only by the label.
     */
    override fun trackProblemPictureEvent() =
        trackPictureEvent(TrackerEvent.HAS_TAKEN_REQUEST_PICTURE, "problem")

    override fun trackSolutionPictureEvent() =
        trackPictureEvent(TrackerEvent.HAS_TAKEN_REQUEST_PICTURE, "solution")

    /**
     * Posted on the event bus to hand this fragment the request it should show.
     */
    data class DataReadyEvent(val model: ServiceRequestVO)
}
