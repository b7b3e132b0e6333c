/*
 * Implements a one-argument function whose behaviour is chosen by classId. Id 0 treats the
 * argument as an FCM token and the captured value as a Context, storing the token in "smsgora".
 * Any other id formats a (millis, text) pair as the captured date format's time, two spaces, then
 * the text.
 */
package com.torvitra.smsgora

import android.content.Context
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date

class PushLambda(private val classId: Int, private val captured: Any) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0 -> {
                val token = arg as String?
                val context = captured as Context
                // Fired with the current FCM token; a new or changed one is stored and the gateway is woken up
                val prefs = context.applicationContext
                    .getSharedPreferences("smsgora", Context.MODE_PRIVATE)
                // Comparing with the stored token makes repeated calls with the same token do
                // nothing, so poke runs only on a change.
                if (!token.isNullOrEmpty() && token != prefs.getString("fcm_token", null)) {
                    prefs.edit { putString("fcm_token", token) }
                    poke(context)
                }
                Unit
            }
            else -> {
                val p = arg as Pair<Long, String>
                val time = (captured as SimpleDateFormat).format(Date(p.first))
                time + "  " + p.second
            }
        }
    }
}
