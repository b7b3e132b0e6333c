/*
 * Sets up notifications at process start and restarts the gateway service when a saved token
 * exists and the running flag is set.
 */
package com.torvitra.smsgora

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.ensure(this)
        // Restart the gateway if it was left running.
        val prefs = applicationContext.getSharedPreferences("smsgora", MODE_PRIVATE)
        if (!prefs.getString("token", null).isNullOrEmpty() &&
            prefs.getBoolean("running", false)
        ) GatewayService.start(this)
    }
}
