package com.torvitra.smsgora

import android.content.Context
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(msg: RemoteMessage) {
        // Any push to a paired device wakes the gateway up immediately.
        val prefs = applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
        if (prefs.getString("token", null).isNullOrEmpty()) return  // not paired, ignore

        // Only "ping" is logged; every other payload from a paired device still pokes.
        if (msg.data["t"] == "ping") {
            Store.get(this).log("Wake-up from the dashboard")
        }

        poke(this)
    }

    override fun onNewToken(token: String) {
        // Store the new token and wake the gateway up.
        val prefs = applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
        // Unlike PushLambda, this stores and pokes even when the token is unchanged or the device
        // is unpaired.
        prefs.edit { putString("fcm_token", token) }
        poke(this)
    }
}
