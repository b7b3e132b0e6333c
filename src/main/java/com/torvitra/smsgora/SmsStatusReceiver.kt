/*
 * Handles per-part "sent" and "delivered" broadcasts for an outgoing message id, and settles the
 * message once its outcome is known. bumpPart updates the part tally. When the result is settled,
 * the message is marked processed, a report is added, the event is logged and poke is called. For
 * sent results, once sent plus failed parts reach the total, a single failure fails the whole
 * message. For delivery reports, a status in 0..31 counts a delivered part and 64 or above fails
 * the message at once. Statuses from 32 to 63 are left alone.
 */
package com.torvitra.smsgora

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage

class SmsStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra("id", 0L)
        // A missing extra reads as 0, so ids are expected to be nonzero and such broadcasts are
        // dropped.
        if (id == 0L) return
        val store = Store.get(ctx)

        when (intent.action) {

            "com.torvitra.smsgora.SENT" -> {
                // resultCode is the result set on this broadcast by the sender. bumpPart gives
                // back the updated tally, or null, which ends handling below.
                val part = if (resultCode == Activity.RESULT_OK) {
                    store.bumpPart(id, "sent")
                } else {
                    val err = when (resultCode) {
                        SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio is off (airplane mode?)"
                        SmsManager.RESULT_ERROR_NO_SERVICE -> "No mobile service"
                        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Android's SMS sending limit was reached — tap “Always allow” when Android asks"
                        SmsManager.RESULT_ERROR_NULL_PDU -> "The message couldn't be encoded"
                        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Sending to short codes isn't allowed"
                        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED -> "Sending to this short code is blocked on this phone"
                        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic failure — no airtime/SMS bundle, the number was rejected, or the operator blocked it"
                        else -> "Android error $resultCode"
                    }
                    // The error text stored here is read back later as part.error, with "Not sent"
                    // used when it is null.
                    store.bumpPart(id, "failed", err)
                }
                // A tally already marked done is skipped, so a late sent result cannot report the
                // message twice.
                if (part == null || part.done) return
                // Example: with a total of 3, the tallies 2 sent and 1 failed reach 3, and because
                // failed is above 0 the message fails.
                if (part.sent + part.failed >= part.total) {
                    if (part.failed > 0) {
                        // Marking parts done makes the status-64 delivery path below return early.
                        // The success branch leaves the parts open so delivery reports can still
                        // be counted.
                        store.markPartsDone(id)
                        store.setProcessed(id, "failed")
                        store.addReport(id, "failed", part.error ?: "Not sent", part.total, part.sim)
                        store.count("failed")
                        store.log("Failed #$id: ${part.error ?: "not sent"}")
                    } else {
                        store.setProcessed(id, "sent")
                        store.addReport(id, "sent", null, part.total, part.sim)
                        store.count("sent")
                        store.log("Sent #$id")
                    }
                    poke(ctx)
                }
            }

            "com.torvitra.smsgora.DELIVERED" -> {
                // The delivery status is read from the delivery-report PDU
                val pdu = intent.getByteArrayExtra("pdu") ?: return
                // a PDU that can't be parsed gives status -1
                val status = try {
                    // The "format" extra selects how the PDU is parsed.
                    @Suppress("DEPRECATION") val msg = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"))
                    msg?.status ?: -1
                } catch (_: Exception) { -1 }
                if (status in 0..31) {
                    val dl = store.bumpPart(id, "delivered") ?: return
                    // Equality fires only on the last part. For example, with a total of 2 the
                    // first report gives 1 and does nothing, and the second gives 2 and marks the
                    // message delivered.
                    if (dl.delivered == dl.total) {
                        store.markPartsDone(id)
                        store.setProcessed(id, "delivered")
                        store.addReport(id, "delivered", null, dl.total, dl.sim)
                        store.log("Delivered #$id")
                        poke(ctx)
                    }
                } else if (status >= 64) {
                    // parts reads the tally without bumping it.
                    val p = store.parts(id) ?: return
                    if (p.done) return
                    store.markPartsDone(id)
                    store.setProcessed(id, "failed")
                    store.addReport(id, "failed", "The operator couldn't deliver it (status $status)", p.total, p.sim)
                    store.log("Not delivered #$id (status $status)")
                    poke(ctx)
                }
            }
        }
    }
}
