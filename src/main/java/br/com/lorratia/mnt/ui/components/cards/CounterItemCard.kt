/*
 * Shows one equipment's code, name and location, plus up to two of its counters, in a card
 * inflated from component_counter_card. setEquipment fills the text views and passes the counter
 * list to setCounters, which shows or hides one view group per counter slot. Only the constructors
 * that take attributes exist, so the card is meant to be inflated from a layout.
 */
package br.com.lorratia.mnt.ui.components.cards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import br.com.lorratia.mnt.sync.model.Counter
import br.com.lorratia.mnt.sync.model.Equipment
import br.com.lorratia.mnt.sync.model.visualLocationText
import timber.log.Timber
import java.text.DateFormat

class CounterItemCard : FrameLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
    }

    private fun initView(context: Context) {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so findViewById on the card finds them.
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.component_counter_card, this, true)
    }

    /**
     * Built on first use, with short date and short time in the default locale, and shared by both
     * counter slots.
     */
    private val dateFormat: DateFormat by lazy {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    fun setEquipment(equipment: Equipment) {
        findViewById<TextView>(R.id.equipmentCode).text = equipment.code
        findViewById<TextView>(R.id.equipmentName).text = equipment.name
        findViewById<TextView>(R.id.equipmentLocation).text = equipment.visualLocationText
        setCounters(equipment.counters)
    }

    /**
     * Only indexes 0 and 1 are read, so any further counters are ignored. getOrNull gives null
     * when the list is shorter: one counter shows the first group and hides the second.
     */
    private fun setCounters(counters: List<Counter>) {
        val firstCounter = counters.getOrNull(0)
        val secondCounter = counters.getOrNull(1)

        // These checks only log, and the views below are set the same way whatever they find.
        if (counters.isEmpty()) {
            Timber.w("No counters to be set on layout!")
        } else if (firstCounter == null && secondCounter != null) {
            Timber.wtf("is this js?")
        }

        // Each slot's visibility is set on every call, so a reused card never keeps a group shown
        // from an earlier equipment.
        if (firstCounter == null) {
            findViewById<Group>(R.id.firstCounterGroup).gone()
        } else {
            findViewById<Group>(R.id.firstCounterGroup).visible()
            findViewById<TextView>(R.id.firstCounterValue).text = firstCounter.value.toString()
            findViewById<TextView>(R.id.firstCounterDate).text =
                dateFormat.format(Transformer.fromProtheusDate(firstCounter.date))
        }

        if (secondCounter == null) {
            findViewById<Group>(R.id.secondCounterGroup).gone()
        } else {
            findViewById<Group>(R.id.secondCounterGroup).visible()
            findViewById<TextView>(R.id.secondCounterValue).text = secondCounter.value.toString()
            findViewById<TextView>(R.id.secondCounterDate).text =
                dateFormat.format(Transformer.fromProtheusDate(secondCounter.date))
        }
    }
}
