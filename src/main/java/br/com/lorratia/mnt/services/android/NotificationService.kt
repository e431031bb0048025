/*
 * Wraps the Android notification APIs behind a single instance tied to the Application. init
 * builds that instance once and registers the app's notification channel, and shared then hands it
 * out. Callers build a Notification with makeNotification, which presets the icon, priority and
 * auto-cancel before passing the builder to their lambda. They then post it with notify or remove
 * everything with clearAll.
 */
package br.com.lorratia.mnt.services.android

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import br.com.lorratia.mnt.R
import timber.log.Timber

class NotificationService private constructor(
        private val application: Application
) {

    companion object {
        private var instance: NotificationService? = null
        private const val MNT_NOTIFICATION_CHANNEL = "MNT_NOTIFICATION_CHANNEL"

        /**
         * The channel is created only on the first call, since later calls return the cached
         * instance.
         */
        @JvmStatic
        fun init(application: Application): NotificationService {
            if (instance == null) {
                instance = NotificationService(application)
                instance!!.init()
            }
            return instance!!
        }

        @JvmStatic
        fun shared(): NotificationService {
            if (instance == null) {
                throw(RuntimeException("Sorry, you must initialize the instance first."))
            }
            return instance!!
        }
    }

    private fun init() {
        this.createNotificationChannel()
    }

    /**
     * The lambda receives the Application context and the preset builder and may override any
     * preset. Whatever builder it returns is the one that gets built.
     */
    fun makeNotification(
            makeBuilder: (Context, NotificationCompat.Builder) -> NotificationCompat.Builder
    ): Notification {
        val builder = NotificationCompat.Builder(application, MNT_NOTIFICATION_CHANNEL).apply {

            setSmallIcon(R.drawable.ic_notification)
            priority = NotificationCompat.PRIORITY_DEFAULT
            setAutoCancel(true)
        }

        return makeBuilder.invoke(application, builder).build()
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    fun notify(id: Int, notification: Notification) {
        Timber.d("Creating notification builder")
        with(NotificationManagerCompat.from(application)) { notify(id, notification) }
    }

    fun clearAll() {
        // cancelAll removes every notification this app has posted, whatever its id.
        this.manager.cancelAll()
    }

    /**
     * Looked up from the Application on each access instead of being cached.
     */
    private val manager: NotificationManager get() = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun createNotificationChannel() {

        // Channels exist only from API 26 onward. Earlier versions post without a channel and
        // ignore the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = application.getString(R.string.channel_name)
            val descriptionText = application.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(MNT_NOTIFICATION_CHANNEL, name, importance).apply {
                description = descriptionText
            }
            this.manager.createNotificationChannel(channel)
        }
    }

}
