/*
 * Pairs a start and an end DateTimeHolder for a labor period.
 */
package br.com.lorratia.mnt.ui.fragment

import br.com.lorratia.mnt.business.model.holder.DateTimeHolder

private data class LaborDates(val startDate: DateTimeHolder, val endDate: DateTimeHolder)
