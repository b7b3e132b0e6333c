/*
 * Wraps one SharedPreferences file with string get/put and pairing-state helpers, and the
 * constructor you call decides which file that is. A plain Context opens the
 * "com.google.android.gms.appid" file and clears it once if a restore is detected. A
 * ContextWrapper opens the application's "smsgora" file, which holds the token and running flags
 * read by the other helpers.
 */
package com.torvitra.smsgora

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

class Prefs {
    val p: SharedPreferences

    constructor(ctx: Context) {
        p = ctx.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // A freshly created marker file in the no-backup dir while the prefs already hold data means the app was
        // restored from a backup; the restored state is stale, so it is cleared.
        val sentinel = File(ContextCompat.getNoBackupFilesDir(ctx), "com.google.android.gms.appid-no-backup")
        if (!sentinel.exists()) {
            try {
                // createNewFile is true only when this call made the marker, so existing data is
                // cleared once, on the first run after the no-backup dir was emptied.
                if (sentinel.createNewFile() && !synchronized(this) { p.all.isEmpty() }) {
                    Log.i("FirebaseMessaging", "App restored, clearing state")
                    synchronized(this) { p.edit().clear().commit() }
                }
            } catch (e: IOException) {
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) Log.d("FirebaseMessaging", "Error creating file in no backup dir: ${e.message}")
            }
        }
    }

    /**
     * Kotlin picks this overload whenever the argument's static type is a ContextWrapper, such as
     * an Activity or Service, because it is more specific than Context.
     */
    constructor(ctx: ContextWrapper) {
        p = ctx.applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
    }

    /**
     * A null value removes the key, so str then returns null.
     */
    fun put(key: String, value: String?) {
        p.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    fun str(key: String): String? = p.getString(key, null)
    fun getRunning(): Boolean = p.getBoolean("running", false)

    /**
     * Removing the token makes getPaired false, and running is written as false rather than
     * removed.
     */
    fun clearPairing() {
        p.edit().remove("token").remove("device_id").remove("device_name")
            .remove("dashboard").remove("paused").remove("fcm_token_sent")
            .putBoolean("running", false).apply()
    }

    fun getPaired(): Boolean {
        // An empty token counts as unpaired, the same as an absent one.
        val tok = str("token")
        return tok != null && tok.isNotEmpty()
    }
}
