package br.com.lorratia.mnt.ui.contract.composer

/**
 * Both listeners start unset (null); the default setters only overwrite them.
 */
interface SelectableItemContract<T> {

    var selectListener: ((T) -> Unit)?
    var cancelListener: (() -> Unit)?

    fun onItemSelected(item: T)

    fun setOnSelectListener(listener: (T) -> Unit) {
        selectListener = listener
    }

    fun setOnCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }
}
