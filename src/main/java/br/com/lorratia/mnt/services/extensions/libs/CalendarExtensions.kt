package br.com.lorratia.mnt.services.extensions.libs

import java.util.Calendar

/**
 * Tratamento especial para datas. Zera horas, minutos, segundos e milisegundos.
 */
fun Calendar.startOfTheDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Tratamento especial para datas. Ajusta horas, minutos, segundos e milisegundos para o fim do dia.
 */
fun Calendar.endOfTheDay() {
    set(Calendar.HOUR_OF_DAY, 23)
    set(Calendar.MINUTE, 59)
    set(Calendar.SECOND, 59)
    set(Calendar.MILLISECOND, 999)
}

/**
 * Both calendars read their fields with their own time zone and week settings, so these can change
 * the result.
 */
fun Calendar.isSameWeekAs(another: Calendar): Boolean {
    return get(Calendar.WEEK_OF_YEAR) == another.get(Calendar.WEEK_OF_YEAR) &&
            yearOfTheWeek() == another.yearOfTheWeek()
}

/**
 * The year the date's week belongs to: late-December days in week 1 count in the next year, and
 * early-January days in the last week count in the previous one.
 */
private fun Calendar.yearOfTheWeek(): Int = get(Calendar.YEAR) + when {
    get(Calendar.MONTH) == Calendar.DECEMBER && get(Calendar.WEEK_OF_YEAR) == 1 -> 1
    get(Calendar.MONTH) == Calendar.JANUARY && get(Calendar.WEEK_OF_YEAR) > 50 -> -1
    else -> 0
}

/**
 * The year is compared too, so the same month in different years is not a match.
 */
fun Calendar.isSameMonthAs(another: Calendar): Boolean {
    return get(Calendar.MONTH) == another.get(Calendar.MONTH) &&
            get(Calendar.YEAR) == another.get(Calendar.YEAR)
}

/**
 * All three fields must match. DAY_OF_MONTH alone would treat the 5th of two different months as
 * equal.
 */
fun Calendar.isSameDayAs(another: Calendar): Boolean {
    return get(Calendar.DAY_OF_MONTH) == another.get(Calendar.DAY_OF_MONTH) &&
            get(Calendar.MONTH) == another.get(Calendar.MONTH) &&
            get(Calendar.YEAR) == another.get(Calendar.YEAR)
}
