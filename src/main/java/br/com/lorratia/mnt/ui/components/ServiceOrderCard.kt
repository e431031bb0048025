/*
 * A compound LinearLayout that inflates the order-card layout into itself and fills its texts,
 * type label and status icon. setRequestOrder is the main entry: it sets type, code, date and
 * location, looks up the cost-center text in the default Realm, then sets the situation colors and
 * the service and equipment titles. A styled attribute read at construction turns the favorite
 * star on or off; when it is off, setFavorite does nothing. statusColor keeps the background color
 * last chosen by setOrderSituation.
 */
package br.com.lorratia.mnt.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.Location
import br.com.lorratia.mnt.sync.model.service.request.RequestOrder
import br.com.lorratia.mnt.ui.helpers.OrderHelper

import io.realm.Realm

import java.util.Calendar
import java.util.Date

import jp.shts.android.library.TriangleLabelView

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder
import net.steamcrafted.materialiconlib.MaterialIconView

import timber.log.Timber

/**
 * Basic component to show an order
 */
class ServiceOrderCard : LinearLayout {

    private var favoriteEnabled = false
    /**
     * Starts as the color for a null date and is replaced on every setOrderSituation call.
     */
    var statusColor = OrderHelper.getColorForOrder(null)
    var colorCreator: ((Calendar, Boolean) -> Int)? = null

    /**
     * No attributes are read here, so favoriteEnabled stays false and setFavorite does nothing,
     * yet the star view is not hidden.
     */
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
        initAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
        initAttrs(attrs)
    }

    /**
     * attachToRoot true makes the layout's views children of this card, which is why findViewById
     * works later. It must run before initAttrs, because removeFavorite looks up the star view.
     */
    private fun initView(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.component_order_card, this, true)
    }

    private fun initAttrs(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ServiceOrderCard)
        // first attribute of the styleable: whether the favorite star is shown
        favoriteEnabled = array.getBoolean(0, false)
        // The TypedArray is returned to its pool, so every value has to be read before this call.
        array.recycle()
        if (!favoriteEnabled) {
            removeFavorite()
        }
    }

    fun setRequestOrder(item: RequestOrder) {
        // Only type "P" counts as preventive; any other value, null included, shows the other
        // label state.
        setOrderType(item.type == "P")
        setOrderCode(item.orderCode)
        // The date shown is always endDateTime, even when it is earlier than the start used for
        // coloring below.
        setCardDates(item.endDateTime)
        // The localization line shows the cost-center name; the !! throws if that name is null.
        setOrderEquipmentLocalization(item.costCenterName!!)

        // Uses the later of the two dates for coloring: if the end comes before the start, the
        // start is used.
        val finalDate = if (item.endDateTime < item.startDateTime) {
            item.startDateTime
        } else {
            item.endDateTime
        }

        // Prefers the localization of the equipment with the matching code. If it has none, it
        // looks for a Location with the same code and uses its path, then its cost-center name,
        // then an empty string. If neither record exists, the cost-center text keeps its earlier
        // value.
        Realm.getDefaultInstance().run {
            val equipment = where(Equipment::class.java)
                    .equalTo("code", item.equipmentCode).findFirst()
            val localization = equipment?.localization
            if (localization != null) {
                setOrderCostCenter(localization)
            }
            else {
                where(Location::class.java)
                        .equalTo("code", item.equipmentCode).findFirst()?.run {
                            setOrderCostCenter(this.path ?: this.costCenterName ?: "")
                        }
            }
            // Closed only after the strings are copied into the views, because Realm objects must
            // not be read after close.
            close()
        }
        // defaultAlpha 1f keeps canceled and finished cards fully opaque here, where the default
        // would be 0.4.
        setOrderSituation(
                defaultAlpha = 1f,
                isCanceled = "C" == item.situation,
                isFinished = "F" == item.situation || item.finished,
                isLocal = item.plan == "LOCAL",
                finalDate = finalDate
        )

        setServiceTitles(item.serviceName, item.serviceCode)
        setEquipmentTitles(item.equipmentName, item.equipmentCode)
    }

    @SuppressLint("ResourceType")
    fun getFavoriteStar(isFavorite: Boolean): MaterialDrawableBuilder.IconValue {
        val star = if (isFavorite) MaterialDrawableBuilder.IconValue.STAR else MaterialDrawableBuilder.IconValue.STAR_OUTLINE
        return star
    }

    fun setOnFavoriteListener(listener: ((View) -> Unit)?) {
        // Passing null removes any earlier click handler instead of installing an empty one.
        findViewById<MaterialIconView>(R.id.titleBookmark).setOnClickListener(
                if (listener != null) View.OnClickListener { listener(it) } else null
        )
    }

    fun setFavorite(isMarked: Boolean) {
        // Bails out when the attribute disabled the star, so a hidden star is never restyled.
        if (!favoriteEnabled) {
            Timber.w("setFavorite was called but favorite is disabled, this is a noop.")
            return
        }
        findViewById<MaterialIconView>(R.id.titleBookmark).setIcon(getFavoriteStar(isMarked))
        // getStarColor returns a resource id, which has to be resolved to a color value before
        // setColor.
        findViewById<MaterialIconView>(R.id.titleBookmark).setColor(resources.getColor(getStarColor(isMarked)))
    }

    fun setOrderEquipmentLocalization(orderLocalization: String) {
        findViewById<TextView>(R.id.localization).text = orderLocalization
    }

    fun setOrderEquipmentLocalization(equipment: Equipment) {
        findViewById<TextView>(R.id.localization).text = equipment.localization
    }

    fun setOrderLocationPath(path: String?) {
        findViewById<TextView>(R.id.localization).text = path
    }

    fun setOrderCostCenter(orderCostCenter: String) {
        findViewById<TextView>(R.id.costCenter).text = orderCostCenter
    }

    fun setOrderCode(code: String) {
        findViewById<TextView>(R.id.serviceOrderCode).text = code
    }

    fun setServiceTitles(name: String, code: String) {
        findViewById<TextView>(R.id.serviceText).text = name
        findViewById<TextView>(R.id.serviceTextShort).text = code
    }

    fun setEquipmentTitles(name: String?, code: String?) {
        findViewById<TextView>(R.id.equipment_text).text = name
        findViewById<TextView>(R.id.equipmentCode).text = code
    }

    fun removeFavorite() {
        findViewById<MaterialIconView>(R.id.titleBookmark).gone()
    }

    fun setOrderType(isPreventive: Boolean) {
        OrderHelper.bindLabelState(findViewById<TriangleLabelView>(R.id.typeIndicator), isPreventive)
    }

    fun setCardDates(dateTime: Date) {
        val (date, hour) = OrderHelper.formatDateHour(dateTime)
        findViewById<TextView>(R.id.orderDate).text = date
        findViewById<TextView>(R.id.orderHour).text = hour
    }

    /**
     * Canceled wins over finished, and both keep defaultAlpha. Any other order is fully opaque and
     * shows a white cached icon only if it is local. Example: a canceled order with the default
     * gets a red cancel icon at 0.4 alpha, while an open non-local one shows no icon at alpha 1.
     * The background always comes from finalDate.
     */
    fun setOrderSituation(defaultAlpha: Float = 0.4f, isCanceled: Boolean, isFinished: Boolean, isLocal: Boolean, finalDate: Date) {
        var alpha = defaultAlpha
        var iconVisibilityState = View.GONE
        statusColor = OrderHelper.getColorForOrder(finalDate);

        if (isCanceled) {
            findViewById<MaterialIconView>(R.id.orderStatus).setIcon(MaterialDrawableBuilder.IconValue.CANCEL)
            findViewById<MaterialIconView>(R.id.orderStatus).setColor(resources.getColor(R.color.red))
            iconVisibilityState = View.VISIBLE
        } else if (isFinished) {
            findViewById<MaterialIconView>(R.id.orderStatus).setIcon(MaterialDrawableBuilder.IconValue.CHECK)
            findViewById<MaterialIconView>(R.id.orderStatus).setColor(resources.getColor(R.color.green))
            iconVisibilityState = View.VISIBLE
        } else {
            alpha = 1f
            if (isLocal) {
                findViewById<MaterialIconView>(R.id.orderStatus).setIcon(MaterialDrawableBuilder.IconValue.CACHED)
                findViewById<MaterialIconView>(R.id.orderStatus).setColor(resources.getColor(android.R.color.white))
                iconVisibilityState = View.VISIBLE
            }
        }

        findViewById<LinearLayout>(R.id.cellLayout).setBackgroundColor(statusColor)
        findViewById<LinearLayout>(R.id.cellLayout).alpha = alpha
        // The icon starts as GONE on every call, so a reused card never keeps an icon from a
        // previous order.
        findViewById<MaterialIconView>(R.id.orderStatus).visibility = iconVisibilityState
    }

    @ColorRes
    fun getStarColor(isFavorite: Boolean): Int {
        // Returns a color resource id, not a resolved color.
        return if (isFavorite) R.color.bookmark else R.color.not_a_bookmark
    }

}
