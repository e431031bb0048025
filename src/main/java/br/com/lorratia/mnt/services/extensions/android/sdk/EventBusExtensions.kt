package br.com.lorratia.mnt.services.extensions.android.sdk

import org.greenrobot.eventbus.EventBus

/**
 * Subscribes the receiver to the default bus; pending sticky events are delivered at once. A
 * second call while subscribed does nothing.
 */
fun Any.registerEventBus() {
    val bus = EventBus.getDefault()
    if (!bus.isRegistered(this)) bus.register(this)
}

fun Any.unregisterEventBus() {
    val bus = EventBus.getDefault()
    if (bus.isRegistered(this)) bus.unregister(this)
}
