package com.torvitra.smsgora

import android.app.Activity
import android.content.Intent
import android.telephony.SmsManager
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's run against the dashboard stand-in, as a user and the phone see it: pair from the
 * launcher activity, let the gateway send a queued two-part SMS and report it, forward a received
 * SMS. It prints what the screen and the stand-in show.
 */
@RunWith(RobolectricTestRunner::class)
class RunTest : Harness() {
    @Test fun run() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        println("Screen: " + texts(activity))
        click(activity, "Pair")
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        val code = dash.pairingCode()
        println("Dashboard shows pairing code $code; the scanner reads it")
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        // Pairing posts from a plain thread, and the screen reads "Gateway running" only after it
        // has refreshed.
        waitFor("pairing") { "Gateway running" in texts(activity) }
        val device = dash.devices.single()
        println("Paired: device #${device.id} \"${device.name}\"; screen: " + texts(activity))

        // 168 characters, more than one SMS holds. The send is expected in two parts that join
        // back into this body.
        val body = "Your order 4711 has shipped and should arrive on Friday between nine and noon. " +
            "Reply STOP to end these messages. Thank you for shopping with us, and see you again soon!"
        val id = dash.queue(device, "+15550001", body)
        // Uses the intent that MainActivity's start recorded. Robolectric does not run services,
        // so the test creates the gateway with it.
        startGateway(shadowOf(app).nextStartedService)
        settle()
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals(listOf("+15550001", body), listOf(sent.destinationAddress, sent.parts.joinToString("")))
        assertEquals(2, sent.parts.size)
        println("Sending #$id to ${sent.destinationAddress} in ${sent.parts.size} parts")
        // Fires each part's sent intent with RESULT_OK. The dashboard ends with one sent and one
        // delivered report for the whole message, not one per part.
        sent.sentIntents.forEach { radio(it) }
        settle()
        sent.deliveryIntents.forEach { radio(it, pdu = statusPdu("15550001", 0)) }
        settle()
        assertEquals(listOf("sent", "delivered"), device.reports.map { it.getString("status") })
        println("Dashboard got reports: ${device.reports}")

        app.sendBroadcast(smsReceived(deliverPdu("15550002", "Is my parcel there yet")))
        settle()
        // The received SMS waits in Store until a round uploads it.
        poke(app)
        settle()
        assertEquals(listOf("+15550002: Is my parcel there yet"), device.inbound.map { it.getString("from") + ": " + it.getString("body") })
        println("Dashboard got inbound SMS: ${device.inbound}")

        // Pausing and resuming runs onResume, which rebuilds the screen with the new counts.
        screen.pause().resume()
        println("Screen: " + texts(activity))
    }
}
