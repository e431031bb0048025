/*
 * Mirrors SelectableItemContract with Location-suffixed members, so one class can implement both
 * without name clashes; both listeners are nullable, and the default setters only overwrite them.
 */
package br.com.lorratia.mnt.ui.contract.composer

interface SelectableItemContractLocation<T> {

    var selectListenerLocation: ((T) -> Unit)?
    var cancelListenerLocation: (() -> Unit)?

    fun onItemSelectedLocation(item: T)

    fun setOnSelectListenerLocation(listener: (T) -> Unit) {
        selectListenerLocation = listener
    }

    fun setOnCancelListenerLocation(listener: () -> Unit) {
        cancelListenerLocation = listener
    }
}
