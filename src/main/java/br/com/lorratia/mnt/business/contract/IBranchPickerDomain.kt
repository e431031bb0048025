/*
 * Branch picker domain: load starts a load, and onFinishLoad takes the resulting FilialProtheus
 * list.
 */
package br.com.lorratia.mnt.business.contract

import br.com.lorratia.mnt.api.model.FilialProtheus

interface IBranchPickerDomain {
	fun load()

	fun onFinishLoad(items: List<FilialProtheus>)
}
