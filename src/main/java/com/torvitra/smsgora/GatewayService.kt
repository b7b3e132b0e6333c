/*
 * Runs the gateway as a foreground service whose rounds all go through one single-thread executor,
 * so rounds never overlap. Each start command queues a round, and poke can also queue one while
 * the companion's instance is set. A round uploads pending reports and received SMS from Store,
 * removes them only once the post returns, then passes each message in the reply to send. send
 * gives every part its own sent and delivered broadcast, tagged with the message id.
 */
package com.torvitra.smsgora

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The gateway: a foreground service whose rounds sync with the dashboard, upload reports and
 * received SMS, and send the SMS the dashboard queued.
 */
class GatewayService : Service() {
    // Api.post blocks, so rounds run one at a time on this thread.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Grows by one for each PendingIntent. PendingIntents that differ only in extras count as one,
     * so FLAG_UPDATE_CURRENT would overwrite the earlier id. Distinct request codes keep them
     * apart; a two-part message uses four codes.
     */
    private var requestCode = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Must follow ContextCompat.startForegroundService within seconds, or the system stops the
        // app with an error. The notification goes on the Notifications.CHANNEL channel.
        startForeground(1, NotificationCompat.Builder(this, Notifications.CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("SMS gateway is running")
            .setOngoing(true).build())
        // 10 × 60,000 ms is ten minutes. GatewayTest expects exactly one WatchdogReceiver alarm to
        // be pending after startup.
        WatchdogReceiver.at(this, 10 * 60_000L)
        try {
            val onToken = PushLambda(0, this)
            // When no Firebase app is initialised, getInstance throws IllegalStateException. The
            // gateway then runs without push and only logs it.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { onToken(it) }
        } catch (e: IllegalStateException) {
            Store.get(this).log("Push unavailable: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        round()
        // START_STICKY has the system recreate the service after it is killed and call this again
        // with a null intent, which still queues a round.
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        worker.shutdown()
        super.onDestroy()
    }

    fun round() {
        worker.execute { sync() }
    }

    /**
     * Returns without a round while no token is stored. Every exception ends up logged; an
     * ApiError that asks to pair again also clears pairing and stops the service.
     */
    private fun sync() {
        val prefs = Prefs(this)
        val store = Store.get(this)
        val token = prefs.str("token") ?: return
        try {
            val reports = store.reports()
            val inbound = store.inbound()
            val fcm = prefs.str("fcm_token")
            val body = JSONObject()
                .put("reports", JSONArray(reports.map {
                    JSONObject().put("msg_id", it.msgId).put("status", it.status).put("error", it.error)
                        .put("parts", it.parts).put("sim", it.sim)
                }))
                .put("inbound", JSONArray(inbound.map {
                    JSONObject().put("ref", it.ref).put("from", it.sender).put("body", it.body)
                        .put("at", it.at).put("sim", it.sim)
                }))
            // Sent only when it differs from the token the dashboard last took. For example, fcm-1
            // goes up once, later rounds with fcm-1 send none, and fcm-2 goes up again.
            if (fcm != null && fcm != prefs.str("fcm_token_sent")) body.put("fcm_token", fcm)
            val data = Api.post("/device/sync", body, token)
            // Removes exactly the ids and refs read above, so anything added during the post stays
            // for the next round. When the post throws, everything stays.
            store.removeReports(reports.map { it.id })
            store.removeInbound(inbound.map { it.ref })
            if (fcm != null) prefs.put("fcm_token_sent", fcm)
            val messages = data.optJSONArray("messages") ?: JSONArray()
            // An exception from one send jumps to the catch below, so messages after it in this
            // reply are not sent in this round.
            for (i in 0 until messages.length()) send(messages.getJSONObject(i), store)
            store.prune()
        } catch (e: Api.ApiError) {
            store.log("Sync failed: ${e.message}")
            // GatewayTest expects both the paired and the running flags to read false after this.
            if (e.needPair) {
                prefs.clearPairing()
                store.log("Unpaired: the dashboard asks to pair again")
                stopSelf()
            }
        } catch (e: Exception) {
            store.log("Sync failed: ${e.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun send(m: JSONObject, store: Store) {
        val id = m.getLong("id")
        // parts(id) is non-null once startParts has run for this id, so a message handed out again
        // is skipped.
        if (store.parts(id) != null) return  // already being sent
        val sim = if (m.isNull("sim")) null else m.getInt("sim")
        val sub = sims(this).firstOrNull { it.slot == sim }
        val sms = if (sub != null) SmsManager.getSmsManagerForSubscriptionId(sub.subId) else SmsManager.getDefault()
        val parts = sms.divideMessage(m.getString("body"))
        // Recorded before sending, so the part count and sim are known when the per-part results
        // arrive. GatewayTest sees them in the single combined report.
        store.startParts(id, parts.size, sim)
        // Mutable, so that the radio can add its result extras (the PDU of a delivery report).
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        fun status(action: String) = PendingIntent.getBroadcast(this, requestCode++,
            Intent(action).setClass(this, SmsStatusReceiver::class.java).putExtra("id", id), flags)
        val sent = ArrayList(parts.map { status("com.torvitra.smsgora.SENT") })
        val delivered = ArrayList(parts.map { status("com.torvitra.smsgora.DELIVERED") })
        sms.sendMultipartTextMessage(m.getString("to"), null, parts, sent, delivered)
        store.log("Sending #$id")
    }

    companion object {
        @Volatile var instance: GatewayService? = null

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, GatewayService::class.java))
        }
    }
}

/** Makes a running gateway do a round now; nothing when it is not running. */
fun poke(ctx: Context) {
    GatewayService.instance?.round()
}
