/*
 * Shows a RecyclerView list of occurrences, each with its problem and, when present, its cause and
 * solution as "code - name" lines. setOccurrences replaces the whole list and redraws every row.
 * setOnPress stores one callback, and each row forwards a tap on its cause area or edit icon to
 * that callback. Exceptions thrown while binding a row are logged instead of propagated.
 */
package br.com.lorratia.mnt.ui.service.order.occurrences.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.model.holder.OccurrenceHolder
import br.com.lorratia.mnt.services.extensions.android.sdk.gone
import br.com.lorratia.mnt.services.extensions.android.sdk.visible
import net.steamcrafted.materialiconlib.MaterialIconView
import timber.log.Timber

class OccurrenceAdapter : RecyclerView.Adapter<OccurrenceAdapter.ViewHolder>() {

    /**
     * The lambda built in onCreateViewHolder reads this field at tap time, so a callback set after
     * rows exist still reaches them; while it is null, taps do nothing.
     */
    private var onPress: ((OccurrenceHolder) -> Unit)? = null
    private var occurrences: List<OccurrenceHolder> = listOf()

    fun setOnPress(onPress: (OccurrenceHolder) -> Unit) {
        this.onPress = onPress
    }

    fun setOccurrences(list: List<OccurrenceHolder>) {
        occurrences = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_occurrence_list_item, parent, false)

        return ViewHolder(view, onPress = { onPress?.invoke(it) })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        try {

            // A failure here, such as a missing view id, is only logged, and the row keeps
            // whatever it showed before.
            holder.bindData(occurrences[position])

        } catch (throwable: Throwable) {

            Timber.e(throwable)
        }
    }

    override fun getItemCount(): Int = occurrences.size

    class ViewHolder(private val view: View, private val onPress: (OccurrenceHolder) -> Unit) : RecyclerView.ViewHolder(view) {

        /**
         * Each bind sets this field, and a tap before the first bind would throw because it is
         * still uninitialized.
         */
        private lateinit var data: OccurrenceHolder

        init {

            with(view) {

                findViewById<LinearLayout>(R.id.layout_cause).setOnClickListener { onPress(data) }

                findViewById<MaterialIconView>(R.id.cardview_edit).setOnClickListener { onPress(data) }
            }
        }

        fun bindData(data: OccurrenceHolder) {

            this.data = data

            with(view) {

                findViewById<TextView>(R.id.tv_problem).text = "${data.problem.code} - ${data.problem.name}"

                data.cause?.also { cause ->

                    findViewById<TextView>(R.id.tv_cause).text = "${cause.code} - ${cause.name}"

                    findViewById<LinearLayout>(R.id.layout_cause).visible()

                } ?: run {

                    // With no cause the whole cause row is hidden, which also removes that tap
                    // target.
                    findViewById<LinearLayout>(R.id.layout_cause).gone()
                }

                data.solution?.also { solution ->

                    findViewById<TextView>(R.id.tv_solution).text = "${solution.code} - ${solution.name}"

                    findViewById<LinearLayout>(R.id.layout_solution).visible()

                } ?: run {

                    findViewById<LinearLayout>(R.id.layout_solution).gone()
                }
            }
        }
    }
}
