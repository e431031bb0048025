/*
 * Makes the items returned by getRadioBehaviorViews act like radio buttons: uncheckAll sets every
 * item except the given one to false, and this fires each item's listener.
 */
package br.com.lorratia.mnt.ui.components.filters.mixin

import br.com.lorratia.mnt.ui.components.filters.checkable.FilterCheckableItem

interface RadioBehaviorCheckMixin {
    fun getRadioBehaviorViews(): List<FilterCheckableItem>

    fun uncheckAll(except: FilterCheckableItem? = null) {
        getRadioBehaviorViews().forEach {
            if (it != except) {
                it.isChecked = false
            }
        }
    }
}
