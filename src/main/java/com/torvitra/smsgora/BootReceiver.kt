/*
 * On any broadcast it receives, restarts the gateway service if a non-empty token is saved and the
 * running flag is set; otherwise it does nothing.
 */
package com.torvitra.smsgora

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val prefs = ctx.applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
        val linked = !prefs.getString("token", null).isNullOrEmpty()
        if (linked && prefs.getBoolean("running", false)) {
            GatewayService.start(ctx)
        }
    }
}
