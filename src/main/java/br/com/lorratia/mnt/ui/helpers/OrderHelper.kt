/*
 * Shared helpers for service orders. They convert between ServiceType and its one-letter codes,
 * and they pick the next code for a locally created order by reading the highest LOCAL code stored
 * in Realm. They also style a triangle label as preventive or corrective, split a Date into
 * separate date and hour strings, and classify a deadline against today. isDelayed and
 * getColorForOrder both read the current clock, so the same input can give different results over
 * time.
 */
package br.com.lorratia.mnt.ui.helpers

import br.com.lorratia.mnt.R
import br.com.lorratia.mnt.business.enumerator.ServiceType
import br.com.lorratia.mnt.business.util.Transformer
import br.com.lorratia.mnt.sync.model.ServiceOrder
import io.realm.Realm
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.shts.android.library.TriangleLabelView

object OrderHelper {

    const val CORRECTIVE_SEQUENCE = "0"
    const val TYPE_CORRECTIVE = "C"
    const val TYPE_PREVENTIVE = "P"
    const val PLAN_LOCAL = "LOCAL"
    const val PLAN_CORRECTIVE = "000000"
    const val SITUATION_PENDING = "P"
    const val SITUATION_CANCELED = "C"
    const val SITUATION_RELEASED = "L"
    const val SITUATION_FINISHED = "F"
    const val MEMORY_PLAN = "MEMORY_PLAN"
    const val MEMORY_CODE = "MEMORY_CODE"

    /**
     * Any type other than Preventive maps to "C".
     */
    fun mapOrderTypeToString(type: ServiceType): String {
        return if (type == ServiceType.Preventive) TYPE_PREVENTIVE else TYPE_CORRECTIVE
    }

    /**
     * Any string other than exactly "P", including an empty string, maps to Corrective.
     */
    fun mapOrderTypeToService(type: String): ServiceType {
        return if (type == TYPE_PREVENTIVE) ServiceType.Preventive else ServiceType.Corrective
    }

    fun nextLocalCode(): String {
        val realm = Realm.getDefaultInstance()

        // Sorting code descending and taking the first LOCAL order yields the highest stored local
        // code, which is the base for the next one.
        val order = realm.where(ServiceOrder::class.java)
                .sort("code", Sort.DESCENDING)
                .equalTo("plan", PLAN_LOCAL)
                .findFirst()

        // Example: a last code of "000041" parses to 41, becomes 42 and is padded to "000042".
        // With no LOCAL order, the result is PLAN_CORRECTIVE, "000000".
        val localOrder = order?.let {
            val lastCode = Integer.parseInt(it.code) + 1
            String.format("%06d", lastCode)
        } ?: PLAN_CORRECTIVE

        // The result is already a plain String, so closing the instance here does not affect what
        // is returned.
        realm.close()
        return localOrder
    }

    fun bindLabelState(indicator: TriangleLabelView, isPreventive: Boolean) {
        if (isPreventive) {
            indicator.setTriangleBackgroundColorResource(R.color.label_preventive)
            indicator.setPrimaryText("PRE")
        } else {
            indicator.setTriangleBackgroundColorResource(R.color.label_corrective)
            indicator.setPrimaryText("COR")
        }
    }

    data class DateHour(val date: String, val hour: String)

    fun formatDateHour(date: Date): DateHour {
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        val dateStr = dateFormat.format(date)
        val hourStr = hourFormat.format(date)

        return DateHour(dateStr, hourStr)
    }

    /**
     * This compares full instants, so the time of day counts here, unlike in getColorForOrder.
     */
    fun isDelayed(finalDate: Date): Boolean {
        val now = Date()
        return now.after(finalDate)
    }

    fun getColorForOrder(compareDate: Date?): Int {
        // Days are compared as yyyyMMdd numbers, so the time of day is ignored
        compareDate?.let {
            val deadline = Integer.parseInt(Transformer.format("yyyyMMdd", it))
            val now = Integer.parseInt(Transformer.format("yyyyMMdd", Date()))

            // A deadline before today gives RED and one after today gives GREEN. A deadline on
            // today, or a null date, falls through to YELLOW.
            if (deadline < now) {
                return Colors.RED
            }

            if (deadline > now) {
                return Colors.GREEN
            }
        }
        return Colors.YELLOW
    }

    /**
     * Raw colour values that getColorForOrder returns as they are, unlike the resource ids used by
     * bindLabelState.
     */
    private object Colors {
        const val LIME = -11751600
        const val YELLOW = -141259
        const val RED = -4776932
        const val GREEN = -14983648
    }
}
