/*
 * Saves incoming SMS to the store's inbound table when the device is paired and receiving is
 * enabled, tagging each with a SIM slot read from the broadcast extras, then calls poke. PDUs are
 * grouped by sender and joined into one body. Sender, time and body are hashed into a ref, and
 * each row is inserted with conflicts ignored, so a row that is not inserted is neither counted
 * nor logged.
 */
package com.torvitra.smsgora

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.provider.Telephony
import java.security.MessageDigest

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val prefs = ctx.applicationContext.getSharedPreferences("smsgora", Context.MODE_PRIVATE)
        // A missing or empty token means unpaired, and receive_enabled counts as true when it was
        // never set.
        if (prefs.getString("token", null).isNullOrEmpty()) return
        if (!prefs.getBoolean("receive_enabled", true)) return

        // A parse failure is treated like an empty broadcast.
        val msgs = try { Telephony.Sms.Intents.getMessagesFromIntent(intent) } catch (e: Exception) { null }
        if (msgs.isNullOrEmpty()) return

        fun slotFromExtras(extras: Bundle?): Int? {
            extras ?: return null

            // Is there an explicit SIM slot provided?
            for (key in listOf("android.telephony.extra.SLOT_INDEX", "slot", "slot_id", "simSlot", "simId", "phone")) {
                val value = extras.get(key)
                // Only non-negative Int values count, so a Long or String under these keys is
                // skipped.
                if (value is Int && value >= 0) {
                    return value
                }
            }

            // Is there a subscription ID provided?
            // Will have to be translated to a slot manually.
            for (key in listOf("android.telephony.extra.SUBSCRIPTION_INDEX", "subscription", "sub_id")) {
                if (!extras.containsKey(key)) {
                    continue
                }
                val raw = extras.get(key)
                // The subscription ID may come as Int or Long, and a Long is narrowed with toInt.
                val sub = (raw as? Int) ?: (raw as? Long)?.toInt()
                if (sub == null || sub < 0 ) {
                    continue
                }

                // sims returns an empty list when reading SIMs is refused, so the slot then stays
                // null.
                val sim = sims(ctx).firstOrNull { it.subId == sub }
                if (sim != null) {
                    return sim.slot
                }
                // The first usable subscription key that matches no active SIM ends the search,
                // and later keys are not tried.
                break
            }

            // No usable SIM information
            return null
        }

        val slot = slotFromExtras(intent.extras)
        val store = Store.get(ctx)

        // Multi-part SMSes arrive as separate PDUs. Group them by sender so they are saved
        // as a single message.
        msgs.filterNotNull().groupBy { it.originatingAddress ?: it.displayOriginatingAddress ?: "unknown" }.forEach { (from, parts) ->
            val body = parts.joinToString("") { it.messageBody ?: it.displayMessageBody ?: "" }
            // The first part's timestamp is used, and a zero or negative value falls back to the
            // current time.
            val ts = parts.first().timestampMillis.takeIf { it > 0 } ?: System.currentTimeMillis()
            // Same sender, time and body give the same ref, for example sha1 of "a|5|hi".
            val ref = sha1("$from|$ts|$body")
            // Locking on store orders this write against other code that locks the store. The
            // insert returns false when no row was added.
            val first = synchronized(store) { store.writableDatabase.insertInbound(ref, from, body, ts, slot) }
            if (first) {
                store.count("received")
                store.log("Received from $from" + (slot?.let { " · SIM ${it + 1}" } ?: ""))
            }
        }
        poke(ctx)
    }
}

/**
 * Each byte becomes two lowercase hex digits, with negative bytes as unsigned (-1 gives "ff"), so
 * a 20-byte SHA-1 digest gives 40 characters.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

fun sha1(s: String): String = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).toHex()

/**
 * insertWithOnConflict returns -1 when the row is not inserted, including when CONFLICT_IGNORE
 * skips it.
 */
private fun SQLiteDatabase.insertInbound(ref: String, from: String, body: String, ts: Long, slot: Int?): Boolean {
    return insertWithOnConflict("inbound", null, ContentValues().apply {
        put("ref", ref); put("sender", from); put("body", body); put("at", ts)
        // sim is left out when the slot is unknown.
        if (slot != null) put("sim", slot)
    }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
}
