package br.com.lorratia.mnt.services.device

import android.content.Context
import android.provider.Settings

/**
 * deviceId is the ANDROID_ID, the same value Util.getDeviceId gives.
 */
class DeviceInfo(context: Context) {
    val deviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
