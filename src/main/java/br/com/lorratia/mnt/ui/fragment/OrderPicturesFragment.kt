/*
 * Shows the pictures of one order, choosing between a local and a remote picture service from the
 * plan passed in the arguments. putArguments builds the bundle that onCreate reads back, so the
 * two keys must match. onCreate has to set basePictureService before the view is built, because
 * onCreateView then configures views, binds listeners and loads pictures in that order. Taking a
 * problem or a solution picture reports the same tracker event with a different label.
 */
package br.com.lorratia.mnt.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.extensions.trackers.trackPictureEvent
import br.com.lorratia.mnt.sync.synchronizer.photos.LocalOrderPictureService
import br.com.lorratia.mnt.sync.synchronizer.photos.OrderPictureService
import br.com.lorratia.mnt.ui.fragment.base.BasePicturesFragment

class OrderPicturesFragment : BasePicturesFragment() {
    override lateinit var basePictureService: OrderPictureService
    private var code: String? = null
    private var plan: String? = null

    /**
     * With plan "LOCAL" and code "123" this yields "LOCAL.123"; any other plan yields the bare
     * code, and a missing code argument throws here.
     */
    override val serviceCode: String
        get() = if ("LOCAL" == plan) "LOCAL.$code" else code!!

    override val localServiceCode: String
        get() = serviceCode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppPreferences.shared()

        arguments?.let {
            plan = it.getString("MEMORY_PLAN")
            code = it.getString("MEMORY_CODE")
        }

        // Any plan other than "LOCAL", including a missing one, falls back to OrderPictureService.
        basePictureService = when (plan) {
            "LOCAL" -> LocalOrderPictureService(preferences, this)
            else -> {
                OrderPictureService(preferences, this)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        configureViews(view)
        bindAllListeners(view)
        loadAllPictures()
        return view
    }

    override fun trackProblemPictureEvent() {
        trackPictureEvent(TrackerEvent.HAS_TAKEN_ORDER_PICTURE, "problem")
    }

    override fun trackSolutionPictureEvent() {
        trackPictureEvent(TrackerEvent.HAS_TAKEN_ORDER_PICTURE, "solution")
    }

    companion object {

        fun putArguments(plan: String, code: String): Bundle {
            val bundle = Bundle()
            bundle.putString("MEMORY_PLAN", plan)
            bundle.putString("MEMORY_CODE", code)
            return bundle
        }

    }
}
