/*
 * Exception for device-related failures, always tagged with the DEVICE_ERROR code and carrying a
 * message chosen by the caller.
 */
package br.com.lorratia.mnt.business.model.exception

class MntDeviceException(message: String) : MntError(DEVICE_ERROR, message)
