/*
 * Progress toggling shared by the pickers that extend it, such as the task and warehouse pickers.
 */
package br.com.lorratia.mnt.ui.contract.composer

interface PickerContract {
    fun showProgress()
    fun hideProgress()
}
