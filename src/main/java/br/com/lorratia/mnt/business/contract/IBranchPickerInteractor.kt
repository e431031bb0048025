/*
 * Loads branches for a picker and reports to the given IBranchPickerDomain.
 */
package br.com.lorratia.mnt.business.contract

interface IBranchPickerInteractor {
	fun load(domain: IBranchPickerDomain)
}
