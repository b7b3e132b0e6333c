package com.torvitra.smsgora

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.edit
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GatewayTest : Harness() {
    /**
     * Drains Robolectric's queue of started service intents until it returns null, counting those
     * for GatewayService. Each call therefore counts only the starts since the previous call.
     */
    private fun gatewayStarts() =
        generateSequence { shadowOf(app).nextStartedService }.count { it.component?.className == GatewayService::class.java.name }

    private fun running(on: Boolean) = prefs.p.edit { putBoolean("running", on) }

    @Test fun startsOnlyWhenPairedAndRunning_andKeepsTheWatchdogGoing() {
        // App start, boot and watchdog each start the gateway once when it is paired and running,
        // hence 3. If either condition is missing, the count is 0.
        val restarts = {
            app.onCreate()
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            WatchdogReceiver().onReceive(app, Intent())
            gatewayStarts()
        }
        running(true)
        assertEquals(0, restarts())
        pair()
        running(false)
        assertEquals(0, restarts())
        running(true)
        assertEquals(3, restarts())

        startGateway()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single fails unless startup scheduled exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(WatchdogReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        WatchdogReceiver().onReceive(app, Intent())  // the gateway is there: no restart, the next check replaces this one
        assertEquals(0, gatewayStarts())
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun fcmTokenReachesTheDashboardOnce_andAPushWakesTheGateway() {
        val device = pair()
        startGateway()
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("fcm-1")
        settle()
        poke(app)
        PushLambda(0, app)("fcm-1")  // the current token, unchanged
        settle()
        PushLambda(0, app)("fcm-2")
        settle()
        assertEquals(listOf("fcm-1", "fcm-2"), device.fcmTokens)

        dash.queue(device, "+15550003", "Hello")
        // A data message whose t is ping. The test expects it to trigger a round that fetches the
        // queued SMS and sends it through the default SmsManager, since no SIM is set up.
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("t", "ping") }))
        settle()
        assertEquals("+15550003", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.destinationAddress)
        assertTrue(Store.get(app).lastLog(5).any { it.second == "Wake-up from the dashboard" })
    }

    @Test fun aDashboardAskingToPairAgainUnpairs() {
        prefs.put("token", "revoked")
        running(true)
        startGateway()
        settle()
        assertFalse(prefs.getPaired())
        assertFalse(prefs.getRunning())
    }

    /**
     * Builds the same broadcast that GatewayService.send builds. Each call takes its own request
     * code, so no two are merged.
     */
    private fun status(action: String, id: Long, code: Int) = PendingIntent.getBroadcast(app, code,
        Intent("com.torvitra.smsgora.$action").setClass(app, SmsStatusReceiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_MUTABLE)

    @Test fun oneFailedPartFailsTheWholeMessageOnce() {
        val store = Store.get(app)
        // Message 7 in three parts on sim 1: part 1 fails with no service, and part 2 with radio
        // off. A surplus SENT and a delivery report follow. The result is one failed report
        // carrying the first error's text, and today counts a single failure.
        store.startParts(7, 3, 1)
        radio(status("SENT", 7, 0))
        radio(status("SENT", 7, 1), SmsManager.RESULT_ERROR_NO_SERVICE)
        radio(status("SENT", 7, 2), SmsManager.RESULT_ERROR_RADIO_OFF)
        radio(status("SENT", 7, 3))
        radio(status("DELIVERED", 7, 4), pdu = statusPdu("15550001", 0))
        settle()
        assertEquals(listOf(listOf("failed", "No mobile service", 3, 1)),
            store.reports().map { listOf(it.status, it.error, it.parts, it.sim) })
        assertEquals(Triple(0, 0, 1), store.today())
    }

    @Test fun deliveryReportsCountByStatusClass() {
        val store = Store.get(app)
        // TP-Status 0 means completed, 32 (0x20) a temporary error while the centre keeps trying,
        // and 64 (0x40) a permanent error. Only 0 adds "delivered" and only 64 adds "failed"; 32
        // leaves message 2 at "sent".
        mapOf(1L to 0, 2L to 32, 3L to 64).forEach { (id, tpStatus) ->
            store.startParts(id, 1, null)
            radio(status("SENT", id, id.toInt()))
            radio(status("DELIVERED", id, 10 + id.toInt()), pdu = statusPdu("15550001", tpStatus))
        }
        settle()
        assertEquals(listOf("1 sent", "1 delivered", "2 sent", "3 sent", "3 failed"),
            store.reports().map { "${it.msgId} ${it.status}" })
    }

    @Test fun receivedSmsTakesItsSimSlotFromTheExtras_unlessReceivingIsOff() {
        pair()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1).buildSubscriptionInfo())
        app.sendBroadcast(smsReceived(deliverPdu("15550004", "one")).putExtra("slot", 0))
        // Subscription 5 sits in slot 1 and wins over the slot extra 0. With no extras, the sim is
        // null. Type-91 senders come back with a leading plus.
        app.sendBroadcast(smsReceived(deliverPdu("15550005", "two")).putExtra("slot", 0L).putExtra("subscription", 5L))
        app.sendBroadcast(smsReceived(deliverPdu("15550006", "three")))
        settle()
        prefs.p.edit { putBoolean("receive_enabled", false) }
        // Dropped because forwarding is off, so the set holds only the three earlier senders.
        app.sendBroadcast(smsReceived(deliverPdu("15550007", "four")))
        settle()
        assertEquals(setOf("+15550004" to 0, "+15550005" to 1, "+15550006" to null),
            Store.get(app).inbound().map { it.sender to it.sim }.toSet())
    }

    @Test fun apiFailures() {
        fun failure(path: String, token: String?) =
            assertThrows(Api.ApiError::class.java) { Api.post(path, JSONObject().put("code", "nope"), token) }
        failure("/device/pair", null).let {
            assertEquals("This pairing code is unknown or was used already", it.message)
            assertFalse(it.needPair)
        }
        assertTrue(failure("/device/sync", "nope").needPair)
        // No context serves paths under /api/missing, so the HttpServer answers 404, which does
        // not ask for pairing again.
        Api.base = dash.url + "/missing"
        failure("/device/sync", "nope").let {
            assertEquals("Server error (HTTP 404)", it.message)
            assertFalse(it.needPair)
        }
    }
}
