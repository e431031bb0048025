/*
 * Holds a date and time to the minute as five integer fields. It converts them to and from
 * java.util.Calendar and writes them to a parcel in a fixed order. Month keeps Calendar's
 * zero-based numbering, because both conversions copy Calendar.MONTH directly. fromProtheusDate
 * hands string parsing to Transformer and then copies the resulting calendar's fields. Comparison
 * goes through toCalendar, so it follows calendar order instead of comparing field by field.
 */
package br.com.lorratia.mnt.business.model.holder

import android.os.Parcel
import android.os.Parcelable
import br.com.lorratia.mnt.business.util.Transformer
import java.util.Calendar

data class DateTimeHolder(
    var day: Int = 0,
    var month: Int = 0,
    var year: Int = 0,
    var hour: Int = 0,
    var minute: Int = 0
) : Cloneable, Parcelable, Comparable<DateTimeHolder> {
    /**
     * A date-only form, with hour and minute set to 0.
     */
    constructor(day: Int, month: Int, year: Int) : this(day, month, year, 0, 0)

    /**
     * Every field is an Int, so the copy shares no mutable state with the original.
     */
    public override fun clone(): DateTimeHolder = copy()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DateTimeHolder> = object : Parcelable.Creator<DateTimeHolder> {
            override fun createFromParcel(parcel: Parcel): DateTimeHolder {
                return DateTimeHolder(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<DateTimeHolder?> {
                return arrayOfNulls(size)
            }
        }

        fun fromProtheusDate(date: String): DateTimeHolder {
            return fromCalendar(Transformer.fromProtheusDateToCalendar(date))
        }

        fun fromCalendar(calendar: Calendar): DateTimeHolder {
            return DateTimeHolder(
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
            )
        }
    }

    /**
     * Starts from the current instant, so seconds and milliseconds keep their current values. An
     * out-of-range combination, such as day 31 with month 1 (February), is resolved leniently into
     * the following month.
     */
    fun toCalendar(): Calendar {
        return Calendar.getInstance().apply {
            set(Calendar.DATE, day)
            set(Calendar.MONTH, month)
            set(Calendar.YEAR, year)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
    }

    override fun compareTo(other: DateTimeHolder): Int {
        // Seconds and milliseconds are zeroed because toCalendar leaves the current time's values
        // in them. Without this, two equal holders could compare as unequal.
        val mine = toCalendar().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val theirs = other.toCalendar().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        return mine.compareTo(theirs)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order must match createFromParcel: day, month, year, hour, minute.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(day)
        parcel.writeInt(month)
        parcel.writeInt(year)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }
}
