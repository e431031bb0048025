package br.com.lorratia.mnt.ui.contract.composer

/**
 * Implementers must initialise both non-null listeners; the default setters only overwrite them.
 */
interface SelectableItemContract<T> {

    var selectListener: ((T) -> Unit)
    var cancelListener: (() -> Unit)

    fun onItemSelected(item: T)

    fun setOnSelectListener(listener: (T) -> Unit) {
        selectListener = listener
    }

    fun setOnCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }
}
