/*
 * Loads tasks for the given domain from a nullable map of string keys and values.
 */
package br.com.lorratia.mnt.business.contract

import java.util.HashMap

internal interface ITaskPickerInteractor {
	fun load(domain: ITaskPickerDomain, map: HashMap<String, String>?)
}
