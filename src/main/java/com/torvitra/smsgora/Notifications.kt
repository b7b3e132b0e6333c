/*
 * Creates the low-importance channel that GatewayService posts its foreground notification on.
 * From Android 8, a notification on a channel that does not exist is not shown.
 */
package com.torvitra.smsgora

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/** The notification channel of the gateway's foreground notification. */
object Notifications {
    const val CHANNEL = "gateway"

    fun ensure(ctx: Context) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("SMS gateway").build()
        )
    }
}
