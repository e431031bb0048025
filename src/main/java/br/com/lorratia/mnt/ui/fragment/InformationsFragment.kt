/*
 * Shows and edits the information tab of a service order held in the hosting OrderActivity's
 * shared memory object. It draws cards for the equipment or location, the service, the scheduling
 * window, the estimated stop dates and the real stop dates. Each fill method reads that memory,
 * and most user actions write back into it and then redraw the affected card. Scheduling is picked
 * in two rounds of date and time dialogs, driven by the fragment's own listener callbacks and a
 * start-date flag, while real stop dates use separate lambda-driven dialog chains. In create mode
 * the order form opens right away; its result comes back through onActivityResult, as does the
 * camera capture used to upload a new equipment picture.
 */
package br.com.lorratia.mnt.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.PreventivePresetLoader
import br.com.lorratia.mnt.business.enumerator.ViewMode
import br.com.lorratia.mnt.business.model.ServicePictureHolder
import br.com.lorratia.mnt.business.model.holder.CreateOrderResultHolder
import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.OrderCounterHolder
import br.com.lorratia.mnt.business.model.holder.PairHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.device.FilesUtil
import br.com.lorratia.mnt.services.extensions.android.sdk.setMarquee
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.services.extensions.android.sdk.invisible
import br.com.lorratia.mnt.sync.synchronizer.EquipmentPictureService
import br.com.lorratia.mnt.ui.activity.ImageViewerActivity
import br.com.lorratia.mnt.ui.activity.OrderActivity
import br.com.lorratia.mnt.ui.contract.composer.InformationsContract
import br.com.lorratia.mnt.ui.fragment.base.InformationsBase

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import net.steamcrafted.materialiconlib.MaterialIconView

import timber.log.Timber

/**
 * The fragment is itself the listener for the scheduling date picker, the time picker and their
 * cancel events, so onDateSet, onTimeSet and onCancel serve only the start/end scheduling flow;
 * the real stop date dialogs pass their own lambdas instead.
 */
class InformationsFragment : InformationsBase(),
    InformationsContract,
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    DialogInterface.OnCancelListener {

    /**
     * Butter Knife fills these views in onCreateView. Several of them are later reassigned to the
     * view handed back by replaceView, so later lookups must read the field again rather than keep
     * an earlier reference.
     */
    @BindView(R.id.estimated_stop_dates)
    lateinit var estimatedStopDates: LinearLayout

    @BindView(R.id.select_equipment)
    lateinit var selectEquipment: LinearLayout

    @BindView(R.id.select_service)
    lateinit var selectService: LinearLayout

    @BindView(R.id.select_date)
    lateinit var selectDate: LinearLayout

    @BindView(R.id.real_stop_dates)
    lateinit var realStopDates: LinearLayout

    @BindView(R.id.image_add_stop_date)
    lateinit var selectStopDates: MaterialIconView

    @BindView(R.id.card_estimated_date)
    lateinit var cardEstimatedDate: CardView
    @BindView(R.id.card_real_date)
    lateinit var cardRealDate: CardView

    @BindView(R.id.equipment_picture)
    lateinit var equipmentPicture: ImageView
    @BindView(R.id.progress_order_detail_content)
    lateinit var progressImage: ProgressBar

    @BindView(R.id.fab)
    lateinit var fab: FloatingActionButton

    /**
     * Holds the date and time being picked in the scheduling flow: the start in the first round,
     * the end in the second.
     */
    private var tempBufferFst: DateTimeHolder? = null
    /**
     * Copy of the finished start date and time, kept while the end is picked; it also supplies the
     * end picker's minimum date and, when both fall on the same day, its minimum time.
     */
    private var tempBufferSnd: DateTimeHolder? = null
    /**
     * Uri the camera writes the new equipment photo to; it is saved in the instance state so it
     * survives the fragment being recreated while the camera app is in front.
     */
    internal var picture: Uri? = null

    /**
     * True between finishing the start time and finishing the end time. It switches the dialog
     * titles, the minimums and the branch onTimeSet takes, and onCancel resets it.
     */
    private var didSetStartDate = false

    /**
     * Guards PreventivePresetLoader so that preventive presets are built at most once per fragment
     * instance; it is already true when an existing order is opened.
     */
    private var hasCreatedPreventivePresets = false
    /**
     * Set once an equipment or location has been chosen or an existing order is shown. Recreating
     * the view then does not reopen the create form, and a cancelled form closes the activity only
     * before any choice was made.
     */
    private var alreadySelectedEquipment: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_informations, container, false)
        // Binding must happen before any bound view below is touched, since they are lateinit and
        // throw if read unbound.
        ButterKnife.bind(this@InformationsFragment, view)

        // The cast requires the host to be OrderActivity; any other host fails here with
        // ClassCastException.
        activity = getActivity() as OrderActivity

        // Only a new order with nothing chosen yet opens the form straight away; the presets flag
        // is cleared so that a preventive service picked there builds its presets.
        if (activity.mode == ViewMode.Create && !alreadySelectedEquipment) {
            hasCreatedPreventivePresets = false
            openCreateOrderForm()
        } else {
            // For an existing order, or a recreated view after a selection, the picture loads only
            // when the equipment has a code and reports an image; a location-only order skips it.
            val equipment = activity.memory.equipmentHolder

            var equipmentCode: String? = null
            var hasImage = false

            if (equipment != null) {
                equipmentCode = equipment.code
                hasImage = equipment.hasImage
            }

            alreadySelectedEquipment = true
            hasCreatedPreventivePresets = true

            if (equipmentCode != null && hasImage) {
                EquipmentPictureService.loadImageFromBase64(equipmentCode, activity, equipmentPicture, progressImage)
            }
        }

        // The add icon starts the real initial stop chain directly, the same entry point the real
        // stop card uses.
        selectStopDates.setOnClickListener { onSelectRealInitialStopDate() }
        fab.rippleColor = activity.resources.getColor(R.color.colorAccentRipple)
        configureImageListener()
        return view
    }

    /**
     * Tapping the picture copies the displayed bitmap into an app-private file and opens
     * ImageViewerActivity with that file name, so the viewer reads a file rather than getting the
     * image inside the Intent.
     */
    private fun configureImageListener() {
        this.equipmentPicture.setOnClickListener {
            try {
                val bitmap = (equipmentPicture.drawable as BitmapDrawable).bitmap
                val byteArrayOutputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                val byteArray = byteArrayOutputStream.toByteArray()
                // The file name is fixed, so each tap overwrites the previous copy.
                val out = activity.openFileOutput("tmp_image.png", Context.MODE_PRIVATE)
                out.write(byteArray)
                out.close()
                // The title falls back to the generic equipment string when no equipment is held,
                // as on a location order.
                val title = activity.memory.equipmentHolder?.name ?: getString(R.string.equipment)
                val context = requireContext()
                val intent = Intent(context, ImageViewerActivity::class.java)
                intent.putExtra("title", title)
                intent.putExtra("fileName", "tmp_image.png")
                context.startActivity(intent)
            } catch (e: IOException) {
                Timber.e(e)
            } catch (e: ClassCastException) {
                Timber.e(e)
                Toast.makeText(requireContext(), R.string.wait_image_load, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the viewer Intent with a title, a file name and the picture holder, cast to
     * Parcelable so it can travel as an extra.
     */
    private fun forImageViewerActivity(context: Context, title: String, fileName: String, picture: ServicePictureHolder) : Intent {
        val intent = Intent(context, ImageViewerActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("fileName", fileName)
        intent.putExtra("picture", picture as Parcelable)

        return intent
    }

    private fun startImageViewerActivity(context: Context, title: String, fileName: String, picture: ServicePictureHolder) {
        context.startActivity(this.forImageViewerActivity(context, title, fileName, picture))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera target Uri saved by onSaveInstanceState; a missing key leaves
        // picture unchanged.
        savedInstanceState?.getParcelable<Uri>("picture")?.let { picture = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("picture", picture)
    }

    override fun onResume() {
        super.onResume()

        // Android delivers onActivityResult before onResume, so memory changes made by the create
        // form or the picture callback are already in place when load receives it.
        load(activity.memory)
    }

    /**
     * Equipment and service selection both go back to the same create form, which returns all
     * fields together through CALLBACK_CREATE_ORDER.
     */
    @OnClick(R.id.select_equipment)
    fun onSelectEquipment() = openCreateOrderForm()

    @OnClick(R.id.select_service)
    fun onSelectService() = openCreateOrderForm()

    /**
     * Second step of the real initial stop chain: it sets the hour and minute on the holder
     * created by onStopInitialDateSet. The !! relies on that order and fails if the date was
     * cleared in between.
     */
    private fun onStopInitialTimeSet(hourOfDay: Int, minute: Int) {
        val memory = activity.memory
        memory.realStopInitialDate!!.hour = hourOfDay
        memory.realStopInitialDate!!.minute = minute

        fillRealStopDates(memory)
    }

    private fun onStopInitialDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The date is stored at once, so cancelling the following time dialog leaves the date in
        // memory with whatever hour and minute the three-argument constructor gives it.
        activity.memory.realStopInitialDate = DateTimeHolder(dayOfMonth, monthOfYear, year)

        val now = Calendar.getInstance()
        // The time picker uses the 24-hour format and is preset to the current time.
        val dpd = TimePickerDialog.newInstance(
            { _, hourOfDay, minute, _ ->
                onStopInitialTimeSet(hourOfDay, minute)
            },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE), true
        )
        dpd.setTitle(getString(R.string.real_init_stop_time))
        dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpd.show(getActivity()!!.supportFragmentManager, "TimePickerDialog")
    }

    /**
     * Opens a date picker preset to today; its OK button reads as next because the time picker
     * follows.
     */
    @OnClick(R.id.select_real_init_stop_date)
    fun onSelectRealInitialStopDate() {
        val now = Calendar.getInstance()
        val dpd = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                onStopInitialDateSet(year, monthOfYear, dayOfMonth)
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        )
        dpd.setOkText(getString(R.string.next))
        dpd.setTitle(getString(R.string.real_init_stop_date))
        dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpd.show(getActivity()!!.supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Mirror of onStopInitialTimeSet for realStopFinalDate, with the same reliance on the date
     * step having run first.
     */
    private fun onStopFinalTimeSet(hourOfDay: Int, minute: Int) {
        val memory = activity.memory
        memory.realStopFinalDate!!.hour = hourOfDay
        memory.realStopFinalDate!!.minute = minute

        fillRealStopDates(memory)
    }

    /**
     * Same two-step chain as the initial stop: the final date is stored first, then the time
     * picker fills its hour and minute.
     */
    private fun onStopFinalDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        activity.memory.realStopFinalDate = DateTimeHolder(dayOfMonth, monthOfYear, year)

        val now = Calendar.getInstance()
        val dpd = TimePickerDialog.newInstance(
            { _, hourOfDay, minute, _ ->
                onStopFinalTimeSet(hourOfDay, minute)
            },
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE), true
        )
        dpd.setTitle(getString(R.string.real_end_stop_time))
        dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpd.show(getActivity()!!.supportFragmentManager, "TimePickerDialog")
    }

    /**
     * Starts the final real stop chain, wired to the final date's add icon and text in
     * fillRealStopDates.
     */
    fun onSelectRealFinalStopDate() {
        val now = Calendar.getInstance()
        val dpd = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                onStopFinalDateSet(year, monthOfYear, dayOfMonth)
            },
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH)
        )
        dpd.setOkText(getString(R.string.next))
        dpd.setTitle(getString(R.string.real_end_stop_date))
        dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpd.show(getActivity()!!.supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Opens the scheduling date picker for the start in the first round or the end in the second
     * round; the fragment itself receives onDateSet and onCancel.
     */
    @OnClick(R.id.select_date)
    fun onSelectDate() {
        val now = Calendar.getInstance()
        // In the second round the end cannot come before the start. For example, after picking a
        // start of 10 March 14:30, the end picker opens on 10 March and uses that day as its
        // minimum date. The stored date parts are passed back unchanged.
        val dpd = if (this.didSetStartDate) {
            val date = tempBufferSnd!!
            DatePickerDialog.newInstance(
                this,
                date.year,
                date.month,
                date.day
            ).apply { minDate = GregorianCalendar(date.year, date.month, date.day) }
        } else {
            DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
            )
        }
        dpd.setOkText(getString(R.string.next))
        dpd.setTitle(if (didSetStartDate) getString(R.string.end_date) else getString(R.string.start_date))
        // Cancelling either round resets didSetStartDate, so the next tap starts over with the
        // start date.
        dpd.setOnCancelListener(this)
        dpd.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpd.show(getActivity()!!.supportFragmentManager, "DatePickerDialog")
    }

    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Overwriting tempBufferFst in the second round is harmless, because the start was already
        // cloned into tempBufferSnd.
        this.tempBufferFst = DateTimeHolder(dayOfMonth, monthOfYear, year)

        val now = Calendar.getInstance()
        val dpt = TimePickerDialog.newInstance(
            this,
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            true
        )
        dpt.setTitle(if (didSetStartDate) getString(R.string.end_hour) else getString(R.string.start_hour))
        dpt.setOnCancelListener(this)

        // When the end falls on the same day as the start, the start time becomes the minimum.
        // With a start of 10 March 14:30 and an end date of 10 March, only 14:30 or later can be
        // chosen; a later end date has no minimum time.
        if (didSetStartDate) {
            val first = this.tempBufferSnd!!
            val second = this.tempBufferFst!!

            if (first.day == second.day && first.month == second.month && first.year == second.year) {
                dpt.setMinTime(first.hour, first.minute, 0)
            }
        }

        dpt.setAccentColor(ContextCompat.getColor(requireContext(), R.color.date_picker_color))
        dpt.show(getActivity()!!.supportFragmentManager, "TimePickerDialog")
    }

    /**
     * Completes one round. The first round clones the start into tempBufferSnd, sets the flag and
     * reopens the date picker for the end. The second round writes both values to memory, clears
     * the buffers and redraws the scheduling card.
     */
    override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        tempBufferFst!!.hour = hourOfDay
        tempBufferFst!!.minute = minute

        try {
            if (didSetStartDate) {
                didSetStartDate = false
                // Clones are stored so that later edits to the buffers never reach the order's
                // dates.
                activity.memory.initialDate = tempBufferSnd!!.clone()
                activity.memory.finalDate = tempBufferFst!!.clone()
                tempBufferFst = null
                tempBufferSnd = null

                fillScheduling(activity.memory)
            } else {
                tempBufferSnd = tempBufferFst!!.clone()
                didSetStartDate = true
                onSelectDate()
            }
        } catch (e: CloneNotSupportedException) {
            Timber.e(e, "CloneNotSupported")
        }
    }

    override fun fillEquipment(order: ServiceOrderInMemoryVO) {
        // Nothing is drawn until the order has an equipment or a location.
        if (order.equipmentHolder == null && order.locationHolder == null)
            return

        activity.defineEquipmentOnActionBar(order)

        //apply default CardView
        replaceView(this@InformationsFragment.selectEquipment, R.layout.cardview_equipment) {
            this@InformationsFragment.selectEquipment = it as LinearLayout
        }

        // These lookups go through the reassigned selectEquipment, so they read the card view set
        // by replaceView.
        val mirvwArrow = select(selectEquipment, R.id.icon_right_equipment) as MaterialIconView
        val tvwcodeAndName = select(selectEquipment, R.id.text_equipment_code_name) as TextView
        val tvwLocalization = select(selectEquipment, R.id.text_equipment_localization) as TextView
        val tvwCostCenter = select(selectEquipment, R.id.text_equipment_cost_center) as TextView

        // The arrow and the whole card both reopen the create form.
        val onClickListener = View.OnClickListener { onSelectEquipment() }

        listOf(mirvwArrow, selectEquipment).forEach { view ->
            view.setOnClickListener(onClickListener)
        }

        // Only a plan equal to "LOCAL" keeps the card tappable; any other plan disables the arrow
        // and the card and hides the arrow, though the listener stays attached.
        if (order.plan != "LOCAL") {
            mirvwArrow.isEnabled = false
            selectEquipment.isEnabled = false

            mirvwArrow.visibility = View.GONE
        }

        if (order.equipmentHolder != null) {
            tvwcodeAndName.text = "%s - %s".format(order.equipmentHolder!!.code, order.equipmentHolder!!.name)
            setMarquee(tvwcodeAndName)
            tvwLocalization.text = order.equipmentHolder!!.localization
            setMarquee(tvwLocalization)
            // The order's own cost center wins when it is non-blank; a null or blank one falls
            // back to the equipment's cost center code and name.
            val costCenterNameAndText: CharSequence =
                    order.costCenter
                    ?.takeIf { !it.isBlank() }
                    ?.let { "${order.costCenter} - ${order.costCenterName}" }
                    ?: "${order.equipmentHolder!!.costCenter} - ${order.equipmentHolder!!.costCenterName}"

            tvwCostCenter.text = costCenterNameAndText
            // Counters are drawn only for equipment orders, never for locations.
            renderCounters(order.counters)
        } else if (order.locationHolder != null) {
            // For a location, a non-blank order cost center is shown; otherwise the location's own
            // cost center code and name are used.
            order.costCenter
            ?.takeIf { !it.isBlank() }
            ?.let { tvwCostCenter.text = "${order.costCenter} - ${order.costCenterName}"
            } ?: order.locationHolder?.let { tvwCostCenter.text = "${it.costCenterCode} - ${it.costCenterName}" }

            tvwcodeAndName.text = "%s - %s".format(order.locationHolder!!.code, order.locationHolder!!.name)
            setMarquee(tvwcodeAndName)

            tvwLocalization.text = order.locationHolder!!.path
            setMarquee(tvwLocalization)
        }
    }

    /**
     * Shows at most two counters, from positions 0 and 1. An empty list hides both slots, a
     * one-element list shows only the first, and a null entry hides its slot. Any further entries
     * are ignored.
     */
    private fun renderCounters(counters: List<OrderCounterHolder?>) {
        val tvFstCounter = select(selectEquipment, R.id.text_equipment_counter1) as TextView
        val mivFstCounter = select(selectEquipment, R.id.image_equipment_counter1) as MaterialIconView

        val tvSndCounter = select(selectEquipment, R.id.text_equipment_counter2) as TextView
        val mivSndCounter = select(selectEquipment, R.id.image_equipment_counter2) as MaterialIconView

        if (counters.getOrNull(0) == null) {
            tvFstCounter.gone()
            mivFstCounter.gone()
        } else {
            tvFstCounter.text = counters[0]!!.value.toString()
            tvFstCounter.visible()
            mivFstCounter.visible()
        }

        if (counters.getOrNull(1) == null) {
            tvSndCounter.gone()
            mivSndCounter.gone()
        } else {
            tvSndCounter.text = counters[1]!!.value.toString()
            tvSndCounter.visible()
            mivSndCounter.visible()
        }
    }

    override fun fillService(order: ServiceOrderInMemoryVO) {
        // The service card is drawn only once a service is set.
        if (order.service == null)
            return

        replaceView(this@InformationsFragment.selectService, R.layout.cardview_service) {
            this@InformationsFragment.selectService = it as LinearLayout
        }

        val mirvwArrow = this.select(selectService, R.id.icon_right_equipment) as MaterialIconView
        val tvwServiceName = this.select(selectService, R.id.text_service_name) as TextView
        val tvwServiceObservation = this.select(selectService, R.id.service_observation) as TextView
        val tvwServiceMaintenance = this.select(selectService, R.id.service_maintenance) as TextView

        val onClickListener = View.OnClickListener { onSelectService() }

        listOf(mirvwArrow, selectService).forEach { view ->
            view.setOnClickListener(onClickListener)
        }

        tvwServiceName.text = order.service!!.name
        tvwServiceObservation.text = order.observation

        // With no maintenance the maintenance line is left as the layout has it. A maintenance
        // without a code is cleared and hidden, and one with a code shows "code - name".
        order.maintenance?.let { maintenance ->
            maintenance.code?.let {
                tvwServiceMaintenance.text = "${maintenance.code} - ${maintenance.name}"
                tvwServiceMaintenance.visible()
            } ?: run {
                tvwServiceMaintenance.text = ""
                tvwServiceMaintenance.gone()
            }
        }
    }

    override fun fillScheduling(order: ServiceOrderInMemoryVO) {
        // Missing start or end dates default to the current moment, converted through
        // Transformer's format and back, and the defaults are written into the order itself, not
        // only displayed.
        if (order.initialDate == null)
            order.initialDate = DateTimeHolder.fromProtheusDate(Transformer.toProtheusDate(Date()))

        if (order.finalDate == null)
            order.finalDate = DateTimeHolder.fromProtheusDate(Transformer.toProtheusDate(Date()))

        val finish = order.finalDate!!.toCalendar().time
        val now = GregorianCalendar()
        val finishCalendar = Calendar.getInstance().also { it.time = finish }

        // Each date is formatted by Transformer and split by tuple into a day part and an hour
        // part for the two text views.
        val (startDay, startHour) = Transformer.tuple(Transformer.toBrazilianDate(order.initialDate!!.toCalendar().time))
        val (finishDay, finishHour) = Transformer.tuple(Transformer.toBrazilianDate(finish))

        //apply default CardView
        replaceView(this@InformationsFragment.selectDate, R.layout.cardview_programming) {
            this@InformationsFragment.selectDate = it as LinearLayout
        }

        val mirvwArrow = select(selectDate, R.id.icon_right_equipment) as MaterialIconView
        val tvStartDay = select(selectDate, R.id.text_start_programming_date) as TextView
        val tvStartHour = select(selectDate, R.id.text_start_programming_time) as TextView
        val tvFinishDay = select(selectDate, R.id.text_end_programming_date) as TextView
        val tvFinishHour = select(selectDate, R.id.text_end_programming_time) as TextView

        // Only create mode lets the user change the schedule; other modes hide the arrow and
        // attach no listener.
        if (activity.mode == ViewMode.Create) {
            val onClickListener = View.OnClickListener { onSelectDate() }

            listOf(mirvwArrow, selectDate).forEach { arrow ->
                arrow.setOnClickListener(onClickListener)
            }
        } else {
            mirvwArrow.invisible()
        }

        tvStartDay.text = startDay
        tvStartHour.text = startHour
        tvFinishDay.text = finishDay
        tvFinishHour.text = finishHour

        // All four texts take the late color once the current time is past the end, and the ok
        // color otherwise; the start does not affect the color. For example, an end of 14:30 seen
        // at 14:31 shows as late.
        val hourColor =
            if (now.after(finishCalendar))
                R.color.color_late
            else
                R.color.color_ok

        listOf(tvStartDay, tvStartHour, tvFinishDay, tvFinishHour).forEach { textView ->
            textView.setTextColor(resources.getColor(hourColor))
        }
    }

    override fun fillEstimattedStopDates(order: ServiceOrderInMemoryVO) {
        // The estimated card appears only when an estimated initial date exists; the final date is
        // then read with !!, so both must be set together.
        if (order.estimatedStopInitialDate != null) {
            estimatedStopDates.visible()
            cardEstimatedDate.visible()
            val (initialDate, initialHour) = Transformer.tuple(Transformer.toBrazilianDate(order.estimatedStopInitialDate!!.toCalendar().time))
            val (finalDate, finalHour) = Transformer.tuple(Transformer.toBrazilianDate(order.estimatedStopFinalDate!!.toCalendar().time))

            //apply default CardView
            replaceView(this@InformationsFragment.estimatedStopDates, R.layout.cardview_prev_stop_dates) {
                this@InformationsFragment.estimatedStopDates = it as LinearLayout
            }

            val tvStartDay = this.select(estimatedStopDates, R.id.text_start_prev_date) as TextView
            val tvStartHour = this.select(estimatedStopDates, R.id.text_start_prev_time) as TextView
            val tvFinishDay = this.select(estimatedStopDates, R.id.text_end_prev_date) as TextView
            val tvFinishHour = this.select(estimatedStopDates, R.id.text_end_prev_time) as TextView

            tvStartDay.text = initialDate
            tvStartHour.text = initialHour
            tvFinishDay.text = finalDate
            tvFinishHour.text = finalHour
        } else {
            estimatedStopDates.gone()
            cardEstimatedDate.gone()
        }
    }

    private fun onClearStopDates(stopDate: String) {
        val memory = activity.memory
        // "initial" clears the initial real stop and any other string clears the final one; the
        // card is redrawn right after.
        if (stopDate == "initial")
            memory.realStopInitialDate = null
        else
            memory.realStopFinalDate = null

        fillRealStopDates(memory)
    }

    /**
     * Redraws the real stop card and rewires every icon and text on each call, since the card view
     * may have been replaced.
     */
    override fun fillRealStopDates(order: ServiceOrderInMemoryVO) {
        //apply default CardView
        replaceView(this@InformationsFragment.realStopDates, R.layout.cardview_real_stop_dates) {
            this@InformationsFragment.realStopDates = it as LinearLayout
        }

        val tvInitialDay = this.select(realStopDates, R.id.text_start_stop_date_time) as TextView
        val iIninitialDay = this.select(realStopDates, R.id.add_real_initial_stop_date) as MaterialIconView
        val iInitialDayClear = this.select(realStopDates, R.id.real_initial_stop_date_clear) as MaterialIconView
        iIninitialDay.setOnClickListener { onSelectRealInitialStopDate() }
        tvInitialDay.setOnClickListener { onSelectRealInitialStopDate() }
        iInitialDayClear.setOnClickListener { onClearStopDates("initial") }

        val tvFinalDay = this.select(realStopDates, R.id.text_end_stop_date_time) as TextView
        val iFinalDay = this.select(realStopDates, R.id.add_real_final_stop_date) as MaterialIconView
        val iFinalDayClear = this.select(realStopDates, R.id.real_final_stop_date_clear) as MaterialIconView
        iFinalDay.setOnClickListener { onSelectRealFinalStopDate() }
        tvFinalDay.setOnClickListener { onSelectRealFinalStopDate() }
        iFinalDayClear.setOnClickListener { onClearStopDates("final") }

        // Without an initial stop, only its add icon is shown.
        if (order.realStopInitialDate == null) {
            tvInitialDay.gone()
            iIninitialDay.visible()
            iInitialDayClear.invisible()
        } else {
            // The two parts from tuple are joined with one space into a single line.
            val text: String = order.realStopInitialDate!!.toCalendar().time.let {
                Transformer.tuple(Transformer.toBrazilianDate(it))
            }.let { time -> "%s %s".format(time[0], time[1]) }

            tvInitialDay.text = text
        }

        // The final stop's add icon appears only after an initial stop exists, so through this
        // card the final stop cannot be picked first.
        if (order.realStopFinalDate == null) {
            tvFinalDay.gone()
            iFinalDayClear.invisible()
            if (order.realStopInitialDate != null)
                iFinalDay.visible()
        } else {
            // Once a final stop is set, the initial one can no longer be cleared here; the final
            // one has to be cleared first.
            iInitialDayClear.invisible()
            tvFinalDay.text = order.realStopFinalDate!!.toCalendar().time.let {
                Transformer.tuple(Transformer.toBrazilianDate(it))
            }.let { time -> "%s %s".format(time[0], time[1]) }

            iFinalDayClear.visible()
        }
    }

    @OnClick(R.id.fab)
    fun onClickTakePicture() {
        // Taking a picture needs a chosen equipment, since its code names the image file;
        // otherwise a snackbar is shown instead.
        if (activity.memory.equipmentHolder != null) {
            val filesUtil = FilesUtil.shared()
            filesUtil.requestPermissions(this)
                    .subscribe { granted ->
                        if (!granted) {
                            return@subscribe
                        }

                        val photoURI = filesUtil.getImageUri(activity.memory.equipmentHolder!!.code)
                        val intent = filesUtil.createCaptureIntent(photoURI)
                        this.picture = photoURI
                        // onActivityResult uploads the file at the URI saved in picture.
                        startActivityForResult(intent, TAKE_PICTURE)
                    }
        } else {
            view?.let { view ->
                Snackbar.make(view, getString(R.string.longpress_to_change_photo_location), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Handles both the camera result and the create-order form result; a non-OK result is acted on
     * only when it is a cancelled create form and nothing has been chosen yet.
     */
    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, responseCode, data)
        val order = activity.memory

        if (responseCode == Activity.RESULT_OK) {
            when (requestCode) {
                TAKE_PICTURE -> {
                    val code = order.equipmentHolder!!.code
                    // If the fragment was recreated while the camera was open, picture holds the
                    // Uri restored in onCreate.
                    EquipmentPictureService.upload(code, this.equipmentPicture, this.picture!!)
                }
                CALLBACK_CREATE_ORDER -> {
                    // This flag is set before data is checked, so even an empty result keeps the
                    // activity open on later cancels.
                    alreadySelectedEquipment = true

                    if (data == null) {
                        return
                    }

                    val response = data.getParcelableExtra<CreateOrderResultHolder>("params") ?: return

                    // Destructuring follows the holder's component order, so reordering
                    // CreateOrderResultHolder's properties would silently shift these values.
                    val (equipment, location, service, counters, observation, maintenance, date) = response
                    order.equipmentHolder = equipment
					
					if (equipment != null && equipment.hasImage) {
                        val code = this.activity.memory.equipmentHolder!!.code
                        EquipmentPictureService.loadImageFromBase64(code, this.activity, this.equipmentPicture, this.progressImage)
                    }
					
                    order.locationHolder = location
                    order.equipmentHolder = equipment
                    order.service = service
                    // The order type is copied from the chosen service, so the result must carry a
                    // service or the !! fails.
                    order.type = order.service!!.type
                    order.counters = counters
                    order.observation = observation
                    order.maintenance = maintenance?.let {
                        PairHolder(maintenance.code, maintenance.name)
                    }

                    // A service of type "P" loads preventive presets once and then asks the
                    // activity to refresh with the updated memory.
                    if (order.service!!.type == "P" && !hasCreatedPreventivePresets) {
                        PreventivePresetLoader(order).initialize()
                        activity.refreshWithUpdatedMemory()
                        hasCreatedPreventivePresets = true
                    }

                    // The result's date replaces any earlier real initial stop, even when it is
                    // null.
                    order.realStopInitialDate = date
                }
            }
        } else if (requestCode == CALLBACK_CREATE_ORDER && !alreadySelectedEquipment) {
            // Cancelling the form before anything was ever chosen leaves no order to show, so the
            // activity is closed.
            activity.finish()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Any cancelled scheduling dialog restarts the flow at the start date; the buffers stay as
        // they are but are overwritten on the next pick.
        didSetStartDate = false
    }
}
