package com.torvitra.smsgora

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Alarm-driven watchdog. While the gateway is configured and meant to be
 * running, it relaunches the service if it is gone; otherwise it pokes the
 * running service and schedules the next check.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = ctx.applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
        // Without a token or the running flag, no next check is scheduled here, so the alarm chain
        // stops.
        if (prefs.getString("token", null).isNullOrEmpty()) return
        if (!prefs.getBoolean("running", false)) return     // not meant to be running
        if (GatewayService.instance == null) {
            Store.get(ctx).log("Gateway restarted in the background")
            GatewayService.start(ctx)
        } else {
            poke(ctx)
            // Rescheduling happens only in this branch, not after a restart.
            at(ctx, 10 * 60_000L)   // next check in 10 minutes
        }
    }

    companion object {
        /** Schedules the next watchdog check [delayMs] from now, replacing a pending one. */
        fun at(ctx: Context, delayMs: Long) {
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, WatchdogReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            ctx.getSystemService(AlarmManager::class.java)
                ?.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
        }
    }
}
