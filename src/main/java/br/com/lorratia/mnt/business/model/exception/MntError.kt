/*
 * Base class for the app's error exceptions: each one carries an integer category code next to its
 * message, and the message is also passed on to Exception.
 */
package br.com.lorratia.mnt.business.model.exception

abstract class MntError(val code: Int, override val message: String) : Exception(message) {
    /**
     * These category codes are shared by every subclass, and several subclasses reuse the same
     * code.
     */
    companion object {
        const val RESPONSE_ERROR = 1
        const val EXCEPTION_ERROR = 2
        const val BUSINESS_ERROR = 3
        const val DEVICE_ERROR = 4
    }
}
