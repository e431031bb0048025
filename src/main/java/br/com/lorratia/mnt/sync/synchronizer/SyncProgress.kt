package br.com.lorratia.mnt.sync.synchronizer

import android.content.Context

/**
 * Structured sync progress information
 *
 * @param type            Determines how the message will be shown.
 * @param messageResId    String resource of the message to be shown
 * @param messageStrings  Format arguments of the message
 */
class SyncProgress(val type: Type,
                   private val messageResId: Int,
                   private vararg val messageStrings: Any) {

    /** Always -1 (indeterminate) */
    val progress: Int = -1

    /**
     * messageStrings must match the placeholders in the messageResId resource.
     */
    fun getMessage(context: Context): String = context.getString(messageResId, *messageStrings)

    enum class Type {
        INFO
    }
}
