/*
 * Task picker domain: it loads from an optional string map, receives PairHolder items and relays
 * the task picked in the adapter.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.business.model.holder.PairHolder

import java.util.HashMap

interface ITaskPickerDomain {
	fun load(map: HashMap<String, String>?)

	fun onFinishLoad(items: List<PairHolder>)

	fun selectTaskFromAdapter(task: PairHolder)
}
