/*
 * Binds a RecyclerView list of service orders to folding cards, and runs the start, stop and
 * cancel flow for the task in progress. Each bind fills the closed card. The open content comes
 * from a ViewStub that is inflated the first time a card unfolds, and only then are its views
 * bound and wired. Which order is playing lives in appPreferences.playingOrderCode and is shared
 * by every row: it decides which card opens by itself, how each play/pause button looks and
 * whether other cards may open. Task changes go through the domain and dialogs. setPlayPauseState
 * then records the result, posts an OrderPlayStop event and animates the row's button.
 */
package br.com.lorratia.mnt.ui.main.service.orders.page

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.base.BaseActivity
import br.com.lorratia.mnt.business.util.Mutable
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.business.util.Util
import br.com.lorratia.mnt.repositories.service.order.composed.models.ServiceOrderVO
import br.com.lorratia.mnt.services.android.AppPreferences
import br.com.lorratia.mnt.services.android.TrackerEvent
import br.com.lorratia.mnt.services.business.PortalTreePermission
import br.com.lorratia.mnt.services.business.SessionService
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.business.showErrorAlert
import br.com.lorratia.mnt.services.extensions.views.foldSafe
import br.com.lorratia.mnt.services.extensions.views.unfoldSafe
import br.com.lorratia.mnt.sync.model.Input
import br.com.lorratia.mnt.sync.model.OrderCounter
import br.com.lorratia.mnt.sync.model.OrderPendingOperation
import br.com.lorratia.mnt.sync.model.Task
import br.com.lorratia.mnt.sync.synchronizer.EquipmentPictureService
import br.com.lorratia.mnt.ui.components.ServiceOrderCard
import br.com.lorratia.mnt.ui.enumerator.TaskStatus
import br.com.lorratia.mnt.ui.fragment.ProgressDialogFragment
import br.com.lorratia.mnt.ui.fragment.TaskDialogFragment
import br.com.lorratia.mnt.ui.helpers.OrderHelper
import br.com.lorratia.mnt.ui.main.service.BaseServicePageAdapter
import br.com.lorratia.mnt.ui.main.service.orders.OrdersContract
import br.com.lorratia.mnt.ui.main.service.orders.contracts.IOrderListDomain
import br.com.lorratia.mnt.ui.main.service.orders.contracts.OrdersPageView
import br.com.lorratia.mnt.ui.main.service.orders.events.OrderPlayStop

import com.cocosw.bottomsheet.BottomSheet
import com.ramotion.foldingcell.FoldingCell

import io.realm.Realm
import io.sentry.Sentry

import java.text.DateFormat
import java.util.Date

import jp.shts.android.library.TriangleLabelView

import net.steamcrafted.materialiconlib.MaterialIconView

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class OrderPageAdapter(

        private val appPreferences: AppPreferences,
        private val activity: BaseActivity,
        private val context: Context,
        private val pageView: OrdersPageView,
        private val presenter: OrdersContract.Presenter

) : BaseServicePageAdapter<OrderPageAdapter.ViewHolder, ServiceOrderVO>() {

    /**
     * Set by waitToCancel and cleared 2000 ms later. A second pause tap inside that window, while
     * the task has no elapsed minutes, opens the cancel dialog instead of another warning.
     */
    private var pressedPauseBefore = false
    /**
     * Read once when the adapter is built, so a later branch change in SessionService does not
     * reach this adapter; isExecutor is true only when the branch has a worker code.
     */
    private val workerCode = SessionService.currentBranch().workerCode
    private val isExecutor = workerCode != null
    /**
     * Also captured once at construction; together with isExecutor it decides whether any
     * play/pause button is shown.
     */
    private val hasInputPermission = SessionService.hasPermission(PortalTreePermission.DONE_INPUT_LABOR)
    /**
     * Set to true by stopTask before the domain calls, so it stays true even if they throw;
     * playTask sets it back to false. Read from outside through stopHasEnded.
     */
    private var isStopDone = false
    private val domain: IOrderListDomain = pageView.domain

    override var data: List<ServiceOrderVO> = emptyList()
    /**
     * Keyed by adapter position. It stops a second photo hint animation from starting on the same
     * row while one runs, and is cleared 2700 ms after the hint starts.
     */
    private val photoToastShownState = SparseBooleanArray()

    init {
        // Stable ids come from getItemId, which lets RecyclerView match holders to orders across
        // the full refresh in updateData.
        this.setHasStableIds(true);
    }

    /**
     * True when any order is playing, adapter-wide, unlike isOrderPlaying, which checks one order
     * code.
     */
    private val isPlaying get() = appPreferences.playingOrderCode != null

    /**
     * Replaces the whole list and redraws every row; no diff is computed.
     */
    override fun updateData(newList: List<ServiceOrderVO>) {
        this.data = newList
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.view_order_list_item, parent, false)
        return ViewHolder(v)
    }

    /**
     * The id is the hash of code, "+" and plan, so the same code under two plans gets two ids. For
     * example, code "123" with plan "A" hashes the string "123+A"; the Int hash is widened to
     * Long.
     */
    override fun getItemId(position: Int): Long {
        val order = data[position].order
        return "${order.code}+${order.plan}".hashCode().toLong()
    }

    /**
     * Plain equality against the stored code, so a null orderCode matches when nothing is playing.
     */
    private fun isOrderPlaying(orderCode: String?) = appPreferences.playingOrderCode == orderCode

    /**
     * The closed card is always rebound because holders are recycled. Only the playing order
     * unfolds on bind; every other row is folded, so an open card that is not playing closes after
     * a refresh.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val vo = data[position]

        val isPlaying = isOrderPlaying(vo.order.code)

        with(holder) {
            bindClosedCardData(vo, holder)
            bindClosedCellListeners(vo, holder)

            if (isPlaying) {
                // The open views exist only after the stub is inflated, so the first unfold
                // inflates and binds before the content is made visible.
                if (holder.needToInflateStub()) {
                    holder.inflateStub()
                    inflateStubAndBind(vo, holder)
                }
                holder.foldingCell.findViewById<View>(R.id.content).visible()
                // Picture, button and open-card data are applied in the unfold callback, after the
                // cell has its content; onBind passes true here, while the click paths pass false.
                holder.foldingCell.unfoldSafe(true) {
                    loadPicture(vo, holder)
                    managePlayPauseButton(holder, vo)
                    bindOpenCardData(vo, holder)
                    bindOpenCellListeners(vo, holder)
                }
            } else {
                holder.foldingCell.foldSafe(true)
            }
        }
    }

    /**
     * Every listener captures this model, so the listeners must be rebound on each bind or a
     * recycled holder would act on the previous order.
     */
    internal fun bindOpenCellListeners(model: ServiceOrderVO, holder: ViewHolder) {
        holder.contentLayout.setOnClickListener { foldCard(holder) }
        holder.contentBookmark.setOnClickListener(toggleFavorite(model, holder))
        holder.layout.setOnLongClickListener(onLongClick(model))
        holder.layout.setOnClickListener(viewOrder(model))
        holder.orderInfo.setOnClickListener(viewOrder(model))
        holder.playPauseButton.setOnClickListener(playOrPause(model, holder))
        holder.equipmentPhoto.setOnClickListener {
            showPhotoToast(holder, model)
        }

        // Reading model.equipment is guarded for IllegalArgumentException, the same exception
        // takePhoto catches to fall back to the location code; when it is thrown here, no
        // long-press photo listener is set.
        try {
            if (model.equipment != null) {
                holder.equipmentPhoto.setOnLongClickListener(takePhoto(model, holder))
            }
        }
        catch(e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the default Realm, finds OrderPendingOperation rows whose orderCode equals this
     * order's code, and reports whether there are any. It is called on each order-open click from
     * viewOrder.
     */
    fun isOSHasPendingUpdateFinishOperation(model: ServiceOrderVO): Boolean{
        val realm = Realm.getDefaultInstance()
        val realmInput = realm.where(OrderPendingOperation::class.java).equalTo("orderCode", model.order.code).findAll()
        print(realmInput)
        // Results must be read before the Realm instance is closed
        val hasPending = realmInput.isNotEmpty()
        // The instance is closed on every call, so the result list is not used after this point.
        realm.close()
        return hasPending
    }

    /**
     * Closed-card wiring: a tap unfolds, the star toggles the favorite, and a long press offers
     * the revert or delete sheet built by onLongClick.
     */
    private fun bindClosedCellListeners(model: ServiceOrderVO, holder: ViewHolder) {
        holder.foldingCell.setOnClickListener(unfoldCard(model, holder))
        holder.unfoldedOrderCard.setOnFavoriteListener(toggleFavorite(model, holder))
        holder.foldingCell.setOnLongClickListener(onLongClick(model))
    }

    fun stopHasEnded(): Boolean = this.isStopDone
    @Synchronized
    private fun showPhotoToast(holder: ViewHolder, model: ServiceOrderVO) {
        val position = holder.adapterPosition
                try{
                    if (model.location != null){
                        holder.photoToast.setText(R.string.longpress_to_change_photo_location)
                    }
                }catch(e: Exception){
                    e.printStackTrace()
                }

        // −1 is RecyclerView.NO_POSITION, used when the holder is detached or its position is
        // pending; the position-keyed state cannot be used then.
        if (position == -1) {
            Timber.e("Invalid position for holder at showPhotoToast")
            return
        }

        // A tap during a running hint is ignored until the 2700 ms callback clears the flag.
        if (!photoToastShownState.get(position, false)) {

            photoToastShownState.put(position, true)

            val animator = ValueAnimator.ofInt(0, 1).setDuration(700L)

            // The fade-in listener must be removed before the fade-out one is added, or both would
            // write alpha on each frame of the second run.
            fun unregisterListeners(animator: ValueAnimator){
                animator.apply {
                    removeAllUpdateListeners()
                    duration = 700L
                }
            }

            holder.photoToast.visibility = View.VISIBLE

            animator.addUpdateListener {
                holder.photoToast.alpha = it.animatedFraction - 0.2F
            }

            animator.start()

            // The no-arg Handler binds to the calling thread's Looper; taps arrive on the main
            // thread, so both callbacks touch views there.
            Handler().postDelayed({

                unregisterListeners(animator)
                animator.addUpdateListener {animator ->
                    holder.photoToast.alpha = 0.8F - animator.animatedFraction
                }
                animator.start()

            }, 2000L)

            // 2700 ms is the 2000 ms hold plus the 700 ms fade-out, so the view is hidden right
            // after the fade ends.
            Handler().postDelayed({
                holder.photoToast.visibility = View.GONE
                photoToastShownState.put(position, false)
            }, 2700L)
        }
    }

    /**
     * Long-press handler. It asks the page to take a photo for the equipment code and, on
     * IllegalArgumentException, for the location code instead. It returns true, so the long press
     * is consumed even when both attempts fail.
     */
    private fun takePhoto(model: ServiceOrderVO, holder: ViewHolder): (View) -> Boolean {
        return {
            try {
                pageView.takePhoto(model.equipment!!.code, holder.equipmentPhoto)
            } catch (e: IllegalArgumentException) {
                pageView.takePhoto(model.location!!.code, holder.equipmentPhoto)
            }catch (e: Exception){
                e.printStackTrace()
            }
            true
        }
    }

    /**
     * Runs right after the stub is inflated. The open card's bar copies the closed card's status
     * color, then the data and listeners are bound for the first time.
     */
    private fun inflateStubAndBind(model: ServiceOrderVO, holder: ViewHolder) {
        holder.apply {
            val currentColor = holder.unfoldedOrderCard.statusColor
            orderBar.setBackgroundColor(currentColor)
            bindOpenCardData(model, holder)
            bindOpenCellListeners(model, holder)
        }
    }

    /**
     * An order flagged as a location shows only location data, and any other order shows only
     * equipment data, so exactly one of the two locals can be non-null. The order's own cost
     * center wins when set; otherwise the one on the equipment or location is used.
     */
    internal fun bindOpenCardData(model: ServiceOrderVO, holder: ViewHolder) {
        val order = model.order
        val isLocation = model.order.location == true
        val equipment =  if (isLocation) null else model.equipment
        val location = if (isLocation)  model.location else null
        val service = model.service
        val startDate = Transformer.fromProtheusDate(order.expectedInitialDate)
        val endDate = Transformer.fromProtheusDate(order.expectedFinalDate)
        setVisualBookmark(holder, model.order.bookmark)

        if(equipment != null) {
            if (order.costCenter.isNullOrBlank()) {
                holder.costCenterCode.text = equipment.costCenter
                holder.costCenterName.text = equipment.costCenterName
            } else {
                holder.costCenterCode.text = order.costCenter
                holder.costCenterName.text = model.costCenter.name
            }
        }
        if (location != null) {
            if (order.costCenter.isNullOrBlank()) {
                holder.costCenterCode.text = location.costCenter
                holder.costCenterName.text = location.costCenterName
            } else {
                holder.costCenterCode.text = order.costCenter
                holder.costCenterName.text = model.costCenter.name
            }
        }
        // The checklist icon opens the same order screen but asks it to go straight to the
        // checklist.
        holder.checklistRemaining.visibility = if (model.hasIncompleteChecklist) View.VISIBLE else View.GONE
        holder.checklistRemaining.setOnClickListener(viewOrder(model, true))
        holder.contentServiceOrderCode.text = "#${order.code}"
        // Code, name and localization take the equipment value first and fall back to the
        // location.
        holder.contentEquipmentCode.text = equipment?.code ?: location?.code
        holder.contentEquipmentText.text = equipment?.name ?: location?.name
        holder.contentLocalizationText.text = equipment?.localization ?: location?.localization
        holder.setCounters(order.counters)
        holder.contentServiceText.text = service.name


        // Both the observation text and its container are hidden when the observation is null or
        // blank, so no empty block is left.
        if (!order.observation.isNullOrBlank()) {
            holder.contentServiceObservation.text = order.observation
            holder.contentServiceObservation.visible()
            holder.layoutServiceObservation.visible()
        } else {
            holder.contentServiceObservation.gone()
            holder.layoutServiceObservation.gone()
        }
        // SHORT styles format with the device's default locale; date and time are shown in
        // separate fields.
        holder.startHour.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(startDate)
        holder.startDate.text = DateFormat.getDateInstance(DateFormat.SHORT).format(startDate)

        holder.endHour.text =  DateFormat.getTimeInstance(DateFormat.SHORT).format(endDate)
        holder.endDate.text = DateFormat.getDateInstance(DateFormat.SHORT).format(endDate)
    }

    /**
     * The tap-to-close path passes false, as unfoldCard does, while onBind passes true.
     */
    private fun foldCard(holder: ViewHolder) = holder.foldingCell.foldSafe(false)

    /**
     * The checks run in order. The play rules come first, so while another order plays, even a
     * canceled or finished order only shows the in-progress toast. A localState of "C" shows the
     * cancellation reason and "F" shows the finalization note; only other states unfold.
     */
    private fun unfoldCard(model: ServiceOrderVO, holder: ViewHolder): (View) -> Unit {
        return {

            val order = model.order
            val context = holder.view.context

            when {
                !canBeToggledByPlayPauseRules(model) -> {
                    pageView.toast(context.getString(R.string.error_task_in_progress))
                }
                order.localState == "C" -> {
                    pageView.toast(context.getString(R.string.order_s_canceled_by_s, order.code, order.cancellationReason))
                }
                order.localState == "F" -> {
                    pageView.toast(context.getString(R.string.order_s_finished_obs_s, order.code, order.finalizationObservation))
                }
                else -> {
                    // inflateStubAndBind already binds data and listeners, so the else branch
                    // binds directly only for a stub that is already inflated.
                    if (holder.needToInflateStub()) {
                        holder.inflateStub()
                        inflateStubAndBind(model, holder)
                    } else {
                        bindOpenCardData(model, holder)
                        bindOpenCellListeners(model, holder)
                    }

                    // Picture and button state are set before the unfold, so the content appears
                    // fully drawn.
                    loadPicture(model, holder)
                    managePlayPauseButton(holder, model)
                    holder.foldingCell.unfoldSafe(false)
                }
            }
        }
    }

    /**
     * Skips detached holders, and contexts whose Activity is destroyed or finishing, where image
     * loading would fail. For non-location orders the equipment is read with !!, so it is expected
     * to be present.
     */
    internal fun loadPicture(model: ServiceOrderVO, holder: ViewHolder) {

        if (holder.adapterPosition == -1 || !isValidContextForGlide(holder.itemView.context)) {
            Timber.e("Invalid position for holder at loadPicture")
            return
        }

        if (model.order.location != true && model.equipment!!.hasImage) {
            val equipment = model.equipment!!
            holder.loadEquipmentPhoto(holder.itemView.context, equipment.code, equipment.hasImage)
        }
    }

    /**
     * True when concurrent tasks are allowed, when nothing plays, or when this order is the one
     * playing. Example: order A plays, mntOrderTask is off, and B is tapped, so all three terms
     * are false and B stays closed.
     */
    internal fun canBeToggledByPlayPauseRules(model: ServiceOrderVO): Boolean =
        AppPreferences.shared().mntOrderTask || !isPlaying || isOrderPlaying(model.order.code)

     /**
      * A null context fails, as does an Activity that is destroyed or finishing; any other
      * non-null context passes unchecked.
      */
     fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null)
            return false
        if (context is Activity && (context.isDestroyed || context.isFinishing))
            return false
        return true
    }

    /**
     * The button shows only for executors with the input permission, and only on orders that are
     * neither canceled nor finished. When nothing plays, every such button shows an enabled play
     * icon. When this order plays, it shows an enabled pause icon. When another order plays, it
     * shows a play icon dimmed to 0.3 and disabled.
     */
    internal fun managePlayPauseButton(holder: ViewHolder, model: ServiceOrderVO) {

        val order = model.order
        val isCancelled = order.localState == "C"
        val isFinalized = order.localState == "F"

        val btn = holder.playPauseButton

        if (isExecutor && hasInputPermission && !isCancelled && !isFinalized) {

            btn.visible()

            if (!isPlaying) {
                btn.setImageResource(R.drawable.ic_play_arrow_white)
                btn.setBackgroundResource(R.color.play)
                btn.alpha = 1F
                btn.isEnabled = true
            } else if (isOrderPlaying(order.code)) {
                btn.setImageResource(R.drawable.ic_pause_white)
                btn.setBackgroundResource(R.color.pause)
                btn.alpha = 1F
                btn.isEnabled = true
            } else {
                btn.setImageResource(R.drawable.ic_play_arrow_white)
                btn.setBackgroundResource(R.color.play)
                btn.alpha = 0.3F
                btn.isEnabled = false
            }
        } else {
            btn.gone()
        }
    }

    /**
     * Fills the folded card. The type label is on only for type "P". The order counts as local
     * when it is flagged local or its plan is "LOCAL". The situation is given 0F and the expected
     * end date.
     */
    private fun bindClosedCardData(model: ServiceOrderVO, holder: ViewHolder) {

        val order = model.order
        val isLocation = model.order.location == true
        val equipment =  if (isLocation) null else model.equipment
        val location = if (isLocation) model.location else null
        val service = model.service

        setVisualBookmark(holder, model.order.bookmark)
        val card = holder.unfoldedOrderCard

        val startDate = Transformer.fromProtheusDate(order.expectedInitialDate)
        val endDate = Transformer.fromProtheusDate(order.expectedFinalDate)
        OrderHelper.bindLabelState(holder.typeIndicator, (order.type == "P"))

        card.setCardDates(endDate)
        // The name and code fall back to the location and are forced non-null with !!.
        card.setEquipmentTitles(equipment?.name ?: location?.name!!, equipment?.code ?: location?.code!!)
        card.setServiceTitles(service.name, service.code)
        card.setOrderSituation(0F, order.localState == "C", order.localState == "F", order.isLocal || order.plan == "LOCAL", endDate)
        card.setOrderCode(order.code)
        card.setFavorite(order.bookmark)
        // Cost center precedence: the order's own value, then the equipment's name, then the
        // location's name; the card gets an empty string when none is set.
        if (order.costCenter.isNullOrBlank()) {
            if (equipment != null) {
                if (equipment.costCenterName.isNullOrBlank()) {
                    card.setOrderCostCenter("")
                } else {
                    card.setOrderCostCenter(equipment.costCenterName!!)
                }
            } else {
                card.setOrderCostCenter(location?.costCenterName ?: "")
            }
        }else {
            card.setOrderCostCenter(model.costCenter.name)
        }
        // Location orders show the location path; the others show the equipment localization.
        if (isLocation) card.setOrderLocationPath(model.location!!.path) else card.setOrderEquipmentLocalization(model.equipment!!)
    }

    /**
     * The closed card is always updated. The open card's star is touched only once the stub is
     * inflated, since contentBookmark looks its view up on every access and finds nothing before
     * that.
     */
    internal fun setVisualBookmark(holder: ViewHolder, isBookmarked: Boolean) {
        val card = holder.unfoldedOrderCard
        card.setFavorite(isBookmarked)
        if (!holder.needToInflateStub()) {
            holder.contentBookmark.setIcon(card.getFavoriteStar(isBookmarked))
            holder.contentBookmark.setColor(context.resources.getColor(card.getStarColor(isBookmarked)))
        }
    }

    /**
     * Both the icon and the presenter get the negation of order.bookmark; order.bookmark itself is
     * not changed here.
     */
    private fun toggleFavorite(model: ServiceOrderVO, holder: ViewHolder): (View) -> Unit {
        return {
            val order = model.order
            setVisualBookmark(holder, !order.bookmark)
            presenter.favoriteOrder(model.order, !order.bookmark)
            activity.trackEvent(TrackerEvent.FAVORITE_ORDER_CLICK)
        }
    }

    /**
     * The sheet option is chosen when the listener is built at bind time, not at press time. A
     * canceled order gets option 1 (revert cancellation), a finished one gets 2 (revert
     * finalization), and a "LOCAL" plan gets 3 (delete). Any other order gets a listener that
     * returns false, so the long press is not consumed.
     */
    private fun onLongClick(model: ServiceOrderVO): (View) -> Boolean {

        var action = 0
        var iconRes = 0
        var titleRes = 0

        val order = model.order

        when {
            order.localState == "C" -> {
                action = 1
                iconRes = R.drawable.cancel_circle
                titleRes = R.string.revert_cancellation
            }
            order.localState == "F" -> {
                action = 2
                iconRes = R.drawable.check_circle
                titleRes = R.string.revert_finalization
            }
            order.plan == "LOCAL" -> {
                action = 3
                iconRes = R.drawable.delete
                titleRes = R.string.delete_local_os
            }
            else -> {
                return { false }
            }
        }

        // The sheet holds a single item whose id is the action, so which in the listener equals
        // that action. For example, "F" gives id 2, which calls revertFinalization.
        return {
            BottomSheet.Builder(activity)
                    .title(R.string.what_you_wish_to_do)
                    .sheet(action, iconRes, titleRes)
                    .listener { _, which ->
                        when (which) {
                            1 -> {
                                activity.trackEvent(TrackerEvent.CANCELED_ORDER_CANCELATION)
                                domain.revertCancellation(model)
                            }
                            2 -> {
                                activity.trackEvent(TrackerEvent.CANCELED_ORDER_FINALIZATION)
                                domain.revertFinalization(model)
                            }
                            3 -> {
                                activity.trackEvent(TrackerEvent.CANCELED_ORDER_INCLUSION)
                                domain.delete(model)
                            }
                        }
                    }.show()
            true
        }
    }

    /**
     * When nothing plays, the start flow fetches the order's tasks. Otherwise the input in
     * progress decides. With at least one minute since its start, the stop dialog opens. With
     * none, a first tap only warns through waitToCancel, and a second tap within 2000 ms opens the
     * cancel dialog.
     */
    private fun playOrPause(model: ServiceOrderVO, holder: ViewHolder): (View) -> Unit {
        return {
            if (!isPlaying) {
                //Fluxo iniciar task em progresso
                val optionalTasks = domain.getUniqueTasks(model)
                showStartTaskDialog(holder, optionalTasks, model)

            } else {
                val input = domain.getInputInProgress(model)
                val diffMinutes = Util.minutesBetween(Transformer.fromProtheusDate(input.startDate), Date())
                when {
                    diffMinutes > 0 -> {
                        //Fluxo parar task
                        showStopTaskDialog(holder, input)
                    }

                    pressedPauseBefore -> {
                        //Fluxo cancelar task
                        model.currentTask = input.task!!
                        showCancelTaskDialog(holder)
                    }

                    else -> {
                        //Primeiro toque em pausar logo após iniciar: um novo toque em até 2 seg. permite cancelar a task
                        waitToCancel()
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the adapter; the flag clears itself 2000 ms later on the calling thread's
     * Looper.
     */
    @Synchronized
    private fun waitToCancel() {
        pressedPauseBefore = true
        pageView.toast(context.getString(R.string.task_just_started_cancel))
        Handler().postDelayed({ pressedPauseBefore = false }, 2000)
    }

    /**
     * The domain starts the task before the shared playing code is written and the event posted,
     * so listeners of OrderPlayStop see the state after the start.
     */
    private fun playTask(holder: ViewHolder, model: ServiceOrderVO) {
        isStopDone = false
        domain.startTask(model)
        setPlayPauseState(holder, model)
        activity.trackEvent(TrackerEvent.PUT_TASK_IN_PROGRESS)
    }

    /**
     * The shared play state is reset only after updateInput and syncInput succeed. On any
     * Throwable the order stays marked as playing, and the failure goes to Sentry with the input's
     * order and plan, then to the log and a toast.
     */
    internal fun stopTask(holder: ViewHolder, input: Input) {
        try {
            isStopDone = true
            domain.updateInput(input)
            domain.syncInput(input)
            setPlayPauseState(holder, null)
            activity.trackEvent(TrackerEvent.PAUSED_A_TASK)
        } catch (e: Throwable) {
            Sentry.setExtra("input_order", input.order!!)
            Sentry.setExtra("input_plan", input.plan!!)
            Sentry.captureException(e)
            Timber.e(e)
            pageView.toast(R.string.unknown_error)
        }
    }

    /**
     * A model means PLAYING with its code; null means STOPPED with an empty code. The code goes to
     * preferences and to an OrderPlayStop event for other subscribers, and only this holder's
     * button is animated here.
     */
    private fun setPlayPauseState(holder: ViewHolder, model: ServiceOrderVO?) {
        val newStatus = Mutable<TaskStatus>()
        val orderCode = Mutable<String>()
        if(model != null){
            orderCode.value = model.order.code
            newStatus.value = TaskStatus.PLAYING
        }else {
            orderCode.value = ""
            newStatus.value = TaskStatus.STOPPED
        }
        appPreferences.playingOrderCode = orderCode.value
        EventBus.getDefault().post(OrderPlayStop(orderCode.value))
        setPlayPauseButton(holder, newStatus.value)
    }

    /**
     * Only "yes" acts; "no" passes a null listener and just closes the dialog.
     */
    private fun showCancelTaskDialog(holder: ViewHolder) {
        AlertDialog.Builder(pageView.viewContext)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, cancelTask(holder))
                .setTitle(R.string.cancel_task)
                .setMessage(R.string.task_has_no_progress_cancel)
                .show()
    }

    /**
     * Cancelling only resets the shared play state to stopped; no domain call is made here.
     */
    private fun cancelTask(holder: ViewHolder) = { _: DialogInterface, _: Int -> setPlayPauseState(holder, null) }

    /**
     * On confirm, the input gets the chosen percentage, the current time as its end date, and its
     * amount as the hours from start to now. stopTask then saves and syncs it.
     */
    private fun showStopTaskDialog(holder: ViewHolder, input: Input) {
        val dialog = ProgressDialogFragment()
        dialog.setInput(input)
        dialog.setOnConfirm { percentage ->
            val end = Date()
            input.percent = percentage
            input.endDate = Transformer.toProtheusDate(end)
            input.amount = Util.hoursBetween(Transformer.fromProtheusDate(input.startDate, false), end)
            stopTask(holder, input)
        }
        dialog.show(activity.supportFragmentManager, "progressDialog")
    }

    /**
     * Exactly one task is picked and started at once. An empty list or several tasks open the
     * chooser, whose confirm starts playback without this code setting currentTask; the dialog
     * gets the model through setItem.
     */
    private fun showStartTaskDialog(holder: ViewHolder, tasks: List<Task>, model: ServiceOrderVO) {
        if (tasks.size == 1) {
            model.currentTask = tasks[0].code
            playTask(holder, model)
        } else {
            val dialog = TaskDialogFragment.newInstance(tasks)
            dialog.setViewHolder(holder)
            dialog.setOnConfirm { _, _ -> playTask(holder, model) }
            dialog.setItem(model)
            dialog.show(activity.supportFragmentManager, "taskDialog")
        }
    }

    /**
     * The icon switches at once, while the background blends between the play and pause colors
     * over 500 ms through ArgbEvaluator. A null or any non-PLAYING status animates toward play.
     */
    private fun setPlayPauseButton(holder: ViewHolder, status: TaskStatus?) {

        val context = holder.view.context
        val playColor = ContextCompat.getColor(context, R.color.play)
        val pauseColor = ContextCompat.getColor(context, R.color.pause)

        val animator: ValueAnimator
        val icon: Int

        when (status) {
            TaskStatus.PLAYING -> {
                animator = ValueAnimator.ofObject(ArgbEvaluator(), playColor, pauseColor)
                icon = R.drawable.ic_pause_white
            }
            else -> {
                animator = ValueAnimator.ofObject(ArgbEvaluator(), pauseColor, playColor)
                icon = R.drawable.ic_play_arrow_white
            }
        }

        animator.duration = 500

        animator.addUpdateListener { animation ->
            val color = animation.animatedValue as Int
            holder.playPauseButton.setBackgroundColor(color)
        }
        holder.playPauseButton.setImageResource(icon)

        animator.start()
    }

    /**
     * Opening is refused while any order plays and concurrent tasks are off, even for the playing
     * order itself. Otherwise it opens only when Realm has no pending operation for the order; if
     * one exists, an alert is shown instead.
     */
    private fun viewOrder(model: ServiceOrderVO, redirectToChecklist : Boolean = false): (View) -> Unit {

        return {


            val view = it
            val context = view.context
            val allowPlayingConcurrentTasks = AppPreferences.shared().mntOrderTask

            when {
                isPlaying && !allowPlayingConcurrentTasks -> pageView.toast(context.getString(R.string.order_cannot_be_open_if_in_progress))
                !isOSHasPendingUpdateFinishOperation(model) -> pageView.openOrderFromAdapter(model, redirectToChecklist)
                else ->
                    activity.showErrorAlert(
                        activity.getString(R.string.attention),
                        activity.resources.getString(R.string.pending_operation_with_o_s)
                    )
            }
        }
    }

    /**
     * Each lazy property caches its first findViewById result, so a view that only exists after
     * inflateStub must not be read before it.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        internal val foldingCell by lazy { view.findViewById<FoldingCell>(R.id.folding_cell) }
        internal val unfoldedOrderCard by lazy { view.findViewById<ServiceOrderCard>(R.id.unfoldedOrderCard) }

        internal val costCenterCode by lazy { view.findViewById<TextView>(R.id.cost_center_code) }
        internal val costCenterName by lazy { view.findViewById<TextView>(R.id.cost_center_name) }
        internal val checklistRemaining by lazy { view.findViewById<MaterialIconView>(R.id.checklist_remaining) }

        internal val contentLayout by lazy { view.findViewById<ConstraintLayout>(R.id.content_layout) }
        /**
         * A getter, not lazy: it looks the view up on every access, so reads before stub inflation
         * never leave a cached null behind.
         */
        internal val contentBookmark: MaterialIconView get() = view.findViewById(R.id.content_bookmark)
        internal val orderBar by lazy { view.findViewById<View>(R.id.order_bar) }
        internal val orderInfo by lazy { view.findViewById<MaterialIconView>(R.id.order_info) }
        internal val contentServiceOrderCode by lazy { view.findViewById<TextView>(R.id.content_service_order_code) }
        internal val equipmentPhoto by lazy { view.findViewById<ImageView>(R.id.equipment_photo) }
        internal val progressOrderImageContent by lazy { view.findViewById<ProgressBar>(R.id.progress_order_item_content) }
        internal val photoToast by lazy { view.findViewById<TextView>(R.id.photo_toast) }
        internal val contentEquipmentCode by lazy { view.findViewById<TextView>(R.id.content_equipment_code) }

        internal val startDate by lazy { view.findViewById<TextView>(R.id.date_start) }
        internal val startHour by lazy { view.findViewById<TextView>(R.id.hour_start) }
        internal val endDate by lazy { view.findViewById<TextView>(R.id.date_end) }
        internal val endHour by lazy { view.findViewById<TextView>(R.id.hour_end) }
        internal val contentEquipmentText by lazy { view.findViewById<TextView>(R.id.content_equipment_text) }
        internal val contentLocalizationText by lazy { view.findViewById<TextView>(R.id.localization) }

        internal val contentServiceText by lazy { view.findViewById<TextView>(R.id.content_service_text) }
        internal val layoutServiceObservation by lazy { view.findViewById<LinearLayout>(R.id.layout_service_observation) }
        internal val contentServiceObservation by lazy { view.findViewById<TextView>(R.id.content_service_observation) }
        internal val playPauseButton by lazy { view.findViewById<ImageButton>(R.id.playpause_button) }
        internal val typeIndicator by lazy { view.findViewById<TriangleLabelView>(R.id.typeIndicator) }
        internal val layout by lazy { view.findViewById<View>(R.id.view_order_list_item) }

        /**
         * Skips the load when the equipment has no image; the loader also gets the progress bar
         * for its loading state.
         */
        fun loadEquipmentPhoto(context: Context, equipmentCode: String, hasImage: Boolean) {
            if (hasImage) {
                EquipmentPictureService.loadImageFromBase64(equipmentCode, context, equipmentPhoto, progressOrderImageContent)
            }
        }

        /**
         * A ViewStub leaves its parent when inflated, so a stub that still has a parent has not
         * been inflated; a stub that is no longer found yields false.
         */
        fun needToInflateStub(): Boolean {
            val stub = view.findViewById<ViewStub>(R.id.content_sub)
            return stub?.parent != null
        }

        /**
         * Must run only while needToInflateStub is true; afterwards the stub id is no longer
         * found.
         */
        fun inflateStub() {
            view.findViewById<ViewStub>(R.id.content_sub).inflate()
        }

        /**
         * Shows at most two counters and ignores any more. With one counter of value 15, the first
         * field shows "15" and the second field and its icon are hidden.
         */
        fun setCounters(counters: List<OrderCounter>){
            if(counters.getOrNull(0) != null) {
                view.findViewById<TextView>(R.id.content_counter1).text = counters[0].value.toString()
                view.findViewById<TextView>(R.id.content_counter1).visible()
                view.findViewById<MaterialIconView>(R.id.image_content_counter1).visible()
            }else{
                view.findViewById<TextView>(R.id.content_counter1).gone()
                view.findViewById<MaterialIconView>(R.id.image_content_counter1).gone()
            }
            if(counters.getOrNull(1) != null) {
                view.findViewById<TextView>(R.id.content_counter2).text = counters[1].value.toString()
                view.findViewById<TextView>(R.id.content_counter2).visible()
                view.findViewById<MaterialIconView>(R.id.image_content_counter2).visible()
            }else{
                view.findViewById<TextView>(R.id.content_counter2).gone()
                view.findViewById<MaterialIconView>(R.id.image_content_counter2).gone()
            }
        }
    }

}
