/*
 * Lets the user pick one of four moods by tapping image buttons, and shows the chosen one at full
 * opacity. onFinishInflate maps each mood to its button and installs click handlers. A tap sets
 * currentMood, whose setter moves the highlight, and then notifies the listener given to
 * setOnSelectListener.
 */
package br.com.lorratia.mnt.ui.components.fields

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import br.com.lorratia.mnt.R

class MoodInput : LinearLayout {

    companion object {
        private const val MOOD_DISABLED_ALPHA = 0.5f
        private const val MOOD_ENABLED_ALPHA = 1f
    }

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defAttr: Int) : super(context, attrs, defAttr) {
        initView(context)
    }

    enum class Mood {
        UNKNOWN, HAPPY, SATISFIED, DISSATISFIED, TORRENS
    }

    private var onSelectListener: ((Mood) -> Unit)? = null
    /**
     * Dims only the previously highlighted button to 0.5 and raises the new one to 1, so other
     * buttons keep their layout alpha. UNKNOWN has no button and leaves nothing highlighted. The
     * setter reads availableMoods, so it must not run before onFinishInflate.
     */
    var currentMood: Mood = Mood.UNKNOWN
        set(newMood) {
            field = newMood
            currentMoodView?.alpha = MOOD_DISABLED_ALPHA
            currentMoodView = availableMoods[newMood]
            currentMoodView?.alpha = MOOD_ENABLED_ALPHA
        }
    private var currentMoodView: View? = null
    private lateinit var availableMoods: Map<Mood, View>

    private fun initView(context: Context) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.component_rating_input, this, true)
    }

    fun setOnSelectListener(listener: ((Mood) -> Unit)?) {
        onSelectListener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // UNKNOWN is left out of the map, so no button can select it.
        availableMoods = mapOf(
            Mood.DISSATISFIED to findViewById<ImageButton>(R.id.ratingDissatisfied),
            Mood.SATISFIED to findViewById<ImageButton>(R.id.ratingSatisfied),
            Mood.HAPPY to findViewById<ImageButton>(R.id.ratingHappy),
            Mood.TORRENS to findViewById<ImageButton>(R.id.ratingTorrens)
        )
        availableMoods.onEach { moodEntry ->
            moodEntry.value.setOnClickListener {
                // The mood is set before the listener runs, so the listener sees the new
                // highlight. Setting currentMood from code never calls the listener.
                currentMood = moodEntry.key
                onSelectListener?.invoke(currentMood)
            }
        }
    }
}
