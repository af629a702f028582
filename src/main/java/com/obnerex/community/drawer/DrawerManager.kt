/*
 * Registers notification channels, then posts and cancels notifications through them. On Android O
 * and later, install needs to run before notify, because each notification names a channel id that
 * must already be registered. notify prepares a builder with the app color and default priority,
 * lets the suspending block fill it in, then posts it under the given id; cancel removes that id.
 */
package com.obnerex.community.drawer

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.obnerex.community.R

class DrawerManager(private val application: Application) {

    /**
     * Each constant's id is the channel id, and its enum name doubles as the user-visible channel
     * name.
     */
    enum class Channel(val id: String) {
        Push("Push");
    }

    internal fun install() {
        // Channels exist only from Android O on; older versions skip registration and ignore the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            with(application.getSystemService(NotificationManager::class.java)!!) {
                Channel.values().forEach { channel ->
                    createNotificationChannel(
                        NotificationChannel(channel.id, channel.name, NotificationManager.IMPORTANCE_DEFAULT)
                    )
                }
            }
        }
    }

    suspend fun notify(id: Int, channel: Channel, block: suspend (NotificationCompat.Builder) -> Unit) {
        val color = application.resources.getColor(R.color.facadeSplash, application.theme)
        val notificationManager = NotificationManagerCompat.from(application)
        val builder = NotificationCompat.Builder(application, channel.id)
            .setColor(color)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // The caller sets content such as title and icon here; the notification is built only
        // after the block returns.
        block(builder)

        // Posting again with an id that is already shown replaces that notification, and cancel
        // takes the same id.
        notificationManager.notify(id, builder.build())
    }

    fun cancel(id: Int) {
        val notificationManager = NotificationManagerCompat.from(application)
        notificationManager.cancel(id)
    }
}
