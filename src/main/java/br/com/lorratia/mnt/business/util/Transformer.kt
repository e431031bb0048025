package br.com.lorratia.mnt.business.util

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder
import br.com.lorratia.mnt.business.model.holder.ServiceOrderInMemoryVO
import br.com.lorratia.mnt.sync.model.Answer
import br.com.lorratia.mnt.sync.model.Filter
import br.com.lorratia.mnt.sync.model.Question
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

object Transformer {

  const val BRAZILLIAN_DATE_FORMAT = "dd/MM/yyyy HH:mm"
  const val PROTHEUS_DATE_FORMAT = "yyyyMMdd HH:mm"
  const val DEFAULT_DATE_FORMAT = "dd/MM/yyyy"
  const val DEFAULT_TIME_FORMAT = "HH:mm"

  val PROTHEUS_DURATION_PATTERN = Regex("\\d{4}:\\d{2}")

  private fun parse(timeFormat: String, date: String) = parse(SimpleDateFormat(timeFormat, Locale.getDefault()), date)
  private fun parse(base: SimpleDateFormat, date: String): Date {
    try {
      // An unparsable string yields the current time, not an error.
      return base.parse(date.trim())
    } catch (e: Throwable) {
      Timber.d(e, "Error parsing date")
    }
    return Date()
  }

  fun format(base: String, date: Date?) = format(SimpleDateFormat(base, Locale.getDefault()), date)
  fun format(base: SimpleDateFormat, date: Date?): String {
    return try {
      // A null date or a formatting failure yields the placeholder text.
      base.format(date)
    } catch (e: Throwable) {
      Timber.d("Failed to format date: $date")
      "__/__/__ __:__"
    }
  }

  /**
   * Converte uma data do Protheus no formato yyyyMMdd HH:mm para uma data no Android
   *
   * @param date String com a data no formato do Protheus
   */
  fun fromProtheusDate(date: String?, mayBeIncomplete: Boolean = true): Date = fromProtheusDateToCalendar(date, mayBeIncomplete).time

  /**
   * Converte uma data do Android para uma data que possa ser usada no Protheus no formato yyyyMMdd HH:mm
   *
   * @param date Date no formato do Android
   */
  fun toProtheusDate(date: Date?): String = format(PROTHEUS_DATE_FORMAT, date)

  fun toProtheusDateTimeHolder(date: DateTimeHolder?): String = toProtheusDate(date?.toCalendar()?.time)

  /**
   * Formata uma data para uma string de data/hora no formato dd/MM/yyyy HH:mm
   *
   * @param date Date no formato do Android
   * @return Timestamp(Data + Hora) formatada como string
   */
  fun toBrazilianDate(date: Date): String = format(BRAZILLIAN_DATE_FORMAT, date)

  fun fromBrazilianDate(date: String): Date = parse(BRAZILLIAN_DATE_FORMAT, date)

  /**
   * Separa uma string por espaços e retorna um array de string, sem os itens vazios do final
   */
  fun tuple(str: String): Array<String> {
    // Only trailing empty items are removed; leading whitespace still gives an empty first item.
    return Regex("\\s+").split(str, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
  }

  /**
   * Converte uma data do Protheus no formato yyyyMMdd HH:mm para uma data no Android
   *
   * @param date String com a data no formato do Protheus
   */
  fun fromProtheusDateToCalendar(date: String?, mayBeIncomplete: Boolean = true): Calendar {
    // A null or blank input yields the current time, as does any parse failure below.
    if (date.isNullOrBlank()) return Calendar.getInstance()

    try {
      val year = date!!.slice(0..3).toInt()
      val month = date.slice(4..5).toInt()
      val day = date.slice(6..7).toInt()

      val hour: Int
      val minute: Int

      // Only the date part is required here: up to nine characters (the date plus an optional
      // space) means midnight. If incomplete strings are not allowed, a short string fails the
      // slicing below and falls through to the current time.
      if (mayBeIncomplete && date.length <= 9) {
        hour = 0
        minute = 0
      } else {
        // Indexes follow "yyyyMMdd HH:mm": index 8 is the space, 9..10 the hour, 11 the colon and
        // 12..13 the minute.
        hour = date.slice(9..10).toInt()
        minute = date.slice(12..13).toInt()
      }

      val calendar = Calendar.getInstance()

      // Calendar months are zero-based, so the Protheus month is shifted down by one.
      calendar.set(year, month.minus(1), day, hour, minute, 0)
      // set(year, ..., second) keeps the milliseconds of the current instant, so they are cleared
      // explicitly.
      calendar.set(Calendar.MILLISECOND, 0)
      calendar.set(Calendar.SECOND, 0)

      return calendar
    } catch (e: Exception) {
      Timber.e(e, "Error parsing date")
    }

    return Calendar.getInstance()
  }


  /**
   * Converte uma data em Java para Calendar em Android
   *
   * @param date Date para converter
   * @return Calendar com a data do Date
   */
  fun convertToCalendar(date: Date): Calendar {
    val calendar = Calendar.getInstance()
    calendar.time = date

    return calendar
  }

  /**
   * Retorna uma data somente com HORA e MINUTO
   *
   * @param date Data para ser formatada
   */
  fun convertToSimpleTime(date: Date): String = format(SimpleDateFormat(DEFAULT_TIME_FORMAT, Locale.getDefault()), date)

  /**
   * Retorna em uma string os filtros adicionados (SR0..)
   *
   * @param table SR0
   */
  fun getFilterTable(table: String): String {
    val sb = StringBuilder()
    val realm = Realm.getDefaultInstance()
    val filters = realm.where(Filter::class.java).equalTo("alias", table)
    // The type comes from the first matching filter; the result is "type|code|code...", or an
    // empty string when the alias has none.
    val filter = filters.findFirst()
    if (filter != null) {
      sb.append(filter.type)
      sb.append('|')
      sb.append(filters.findAll().joinToString("|") { it.code })
    }

    realm.close()

    return sb.toString()
  }

  fun addAnswers(memory: ServiceOrderInMemoryVO) {
    val realm = Realm.getDefaultInstance()
    try {
    // Only finished checklist items with a positive option are filled, and their previous answers
    // are discarded.
    memory.checklist?.filter { it.option > 0 && it.isDone }?.forEach { checklistData ->
      checklistData.answers = hashMapOf()
      realm.where(Question::class.java).equalTo("checklist", checklistData.step.code)
          .sort("code").findAll().forEach {
        // Sorting by isLocal puts local answers last, so last() prefers a local answer over a
        // synced one.
        val answer = realm.where(Answer::class.java)
            .equalTo("order", memory.code)
            .equalTo("plan", memory.plan)
            .equalTo("task", checklistData.task.code)
            .equalTo("checklist", checklistData.step.code)
            .equalTo("code", it.code)
            .sort("isLocal").findAll()

        val lastAnswer = if (!answer.isEmpty()) answer.last() else null

        val value = lastAnswer?.value
        if (lastAnswer != null && value != null && value.isNotEmpty()) {
          val targetValue = lastAnswer.value
          val targetCode = lastAnswer.code
          // Answer type "1" is always stored as a boolean, whatever the field type says.
          if (it.answerType == "1") {
            checklistData.answers[targetCode] = targetValue.toBoolean()
          } else {
            // Unlisted field types add no entry for this question.
            when (it.fieldType) {
              "L" -> checklistData.answers[targetCode] = targetValue.toBoolean()
              "C" -> checklistData.answers[targetCode] = targetValue
              "D" -> checklistData.answers[targetCode] = targetValue
              "N" -> checklistData.answers[targetCode] = targetValue.toDouble()
            }
          }
        }
      }
    }
    } finally {
      realm.close()
    }
  }
}
