/*
 * Shows one time-range page of service orders and keeps it in step with order play/stop and
 * list-load events from EventBus. The page's TimeRange comes from the fragment arguments in
 * onCreate, and onListLoad drops every list loaded for another range, so several pages can take
 * the same events. The adapter built in makeAdapter is kept in adapterPage, and syncAfterStop
 * dereferences it with !!, so makeAdapter must run first. takePhoto stores the photo's uri, image
 * view and equipment code before it starts the camera, and onActivityResult reads them back to
 * upload the picture.
 */
package br.com.lorratia.mnt.ui.main.service.orders.page

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.enumerator.TimeRange
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.exception.MntError
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.sync.synchronizer.EquipmentPictureService
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.fragment.ProgressDialogFragment
import br.com.lorratia.mnt.ui.fragment.TaskDialogFragment
import br.com.lorratia.mnt.ui.main.service.BaseServicePageFragment
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.contracts.OrdersPageView
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderByTimeRangeLoad
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderPlayStop
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class OrdersPageFragment : BaseServicePageFragment<ServiceOrderVO>(), OrdersPageView {

    //region Presenter

    private val screenPresenter: OrdersContract.Presenter by inject()

    /**
     * Injected here and passed on to the adapter; syncAfterStop also clears the playing order code
     * through it.
     */
    private val appPreferences: AppPreferences by inject()

    private var adapterPage: OrderPageAdapter? = null

    //endregion

    //region TimeRange

    override var timeRange: TimeRange = TimeRange.ALL

    //endregion

    override val domain: IOrderListDomain by inject { parametersOf(this) }

    override val viewContext: Context?
        get() = this.context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the "timeRangeKey" argument is missing, the page keeps the default ALL range.
        val timeRange = arguments?.getParcelable<TimeRange>("timeRangeKey")

        timeRange?.let {
            this.timeRange = timeRange
        }
    }

    override fun makeAdapter(): OrderPageAdapter {
        // The cast throws if the host activity is not a BaseActivity, and requireContext throws
        // while the fragment is detached.
        adapterPage = OrderPageAdapter(appPreferences, activity as BaseActivity, requireContext(), this, screenPresenter)
        return adapterPage!!
    }

    override fun openOrderFromAdapter(model: ServiceOrderVO, redirectToChecklist: Boolean) {

        // Only the plan and code of the first component are sent on to the order screen.
        val order = model.component1()

        val intent = Intent(context, OrderActivity::class.java)

        intent.putExtra("plan", order.plan)
        intent.putExtra("order", order.code)
        intent.putExtra("mode", ViewMode.Edit)
        // The extras are keyed by plain strings, so a renamed key changes what the started
        // activity receives.
        intent.putExtra("redirect_to_checklist", redirectToChecklist)

        // Every open of an order with an incomplete checklist is tracked, but the checklist event
        // is tracked only when the card also asked to open the checklist.
        if(model.hasIncompleteChecklist) {

            trackEvent(TrackerEvent.OS_WITH_INCOMPLETE_CHECKLIST)

            if (redirectToChecklist) {

                trackEvent(TrackerEvent.OPEN_CHECKLIST_FROM_CARD)
            }
        }

        // onActivityResult handles only TAKE_PICTURE, so a result for this request code causes no
        // action there.
        startActivityForResult(intent, REQUEST_FROM_ORDER)
    }

    private fun syncAfterStop() {
        // Nothing happens until the adapter reports that its stop has ended. Then the refresh
        // spinner is shown, a sync starts, the list redraws and the stored playing order is
        // cleared.
        if (adapterPage!!.stopHasEnded()) {
            view?.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshRequests)?.isRefreshing = true

            mainPresenter.onSynchronize()

            view?.findViewById<RecyclerView>(R.id.serviceItemsList)?.adapter?.notifyDataSetChanged()

            appPreferences.playingOrderCode = null
        }
    }

    /**
     * These three fields carry state from takePhoto to onActivityResult across the camera
     * activity.
     */
    internal var pictureUri: Uri? = null
    internal var equipmentPhoto: ImageView? = null
    internal var equipmentCode: String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                // If any stored value is null, the result is ignored without an upload.
                val code = equipmentCode ?: return
                val photo = equipmentPhoto ?: return
                val uri = pictureUri ?: return
                EquipmentPictureService.upload(code, photo, uri)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayStopChange(event: OrderPlayStop) {
        // A stop posts an empty code and a play its order's code: only a stop syncs (an adapter
        // keeps reporting its last stop, which would clear a task played later on another tab).
        if (event.orderCode.isEmpty()) syncAfterStop()

        // This redraw runs for both play and stop, so each row shows the new playing state.
        view?.findViewById<RecyclerView>(R.id.serviceItemsList)?.adapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onListLoad(event: OrderByTimeRangeLoad) {

        // Each page receives every load event. A page left at ALL ignores a list loaded for any
        // other range, and its progress bar stays visible.
        if (event.range == timeRange) {

            view?.findViewById<ProgressBar>(R.id.pageLoadProgressBar)?.gone()

            updateRequestList(event.list)

            showMessageIfEmpty(event.list)
        }
    }

    override fun takePhoto(equipmentCode: String, equipmentPhoto: ImageView) {

        // The camera starts only after permission is granted. A denial leaves the stored fields
        // and the screen unchanged.
        FilesUtil.shared().requestPermissions(fragment = this).subscribe { granted ->
            if (granted) {
                pictureUri = FilesUtil.shared().getImageUri(equipmentCode)

                // pictureUri is passed to the capture intent as the output location, and the
                // upload later reads it back.
                val takeImageIntent = FilesUtil.shared().createCaptureIntent(pictureUri!!)

                this.equipmentPhoto = equipmentPhoto
                this.equipmentCode = equipmentCode

                startActivityForResult(takeImageIntent, TAKE_PICTURE)
            }
        }
    }

    override fun showSyncInputSuccess(message: Int) {
        toast(message)
    }

    override fun showSyncInputFailure(error: MntError) {
        toast(error.message)
    }

    //region life cycle methods

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any task or progress dialog still held by the activity under these tags is closed when
        // the view is created again.
        dismissDialogs()
    }

    private fun dismissDialogs() {
        var fragment = getFragmentByTag(TASK_DIALOG_FRAGMENT_TAG)

        if (fragment is TaskDialogFragment)
            fragment.dismiss()

        fragment = getFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG)

        if (fragment is ProgressDialogFragment)
            fragment.dismiss()
    }

    //endregion

    //region private methods

    private fun getFragmentByTag(tag: String): Fragment? {
        // The activity is copied to a local value so that the null check still holds on the next
        // line.
        val activity = activity

        return if (activity != null) {
            val fragmentManager = activity.supportFragmentManager
            fragmentManager.findFragmentByTag(tag)
        } else {
            null
        }
    }

    //endregion

    companion object {
        /**
         * These request codes tell the two startActivityForResult callers apart when results
         * return.
         */
        const val REQUEST_FROM_ORDER = 1
        const val TAKE_PICTURE = 2

        const val TASK_DIALOG_FRAGMENT_TAG = "taskDialog"
        const val PROGRESS_DIALOG_FRAGMENT_TAG = "progressDialog"
    }
}
