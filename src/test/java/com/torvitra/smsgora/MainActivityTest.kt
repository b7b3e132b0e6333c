/*
 * Drives MainActivity under Robolectric: a cancelled scan and a refused scan, the paired screen
 * and its controls. It also covers the scanner library's ScanContract, whose intent and result
 * format the activity relies on.
 */
package com.torvitra.smsgora

import android.app.Activity
import android.content.Intent
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Harness() {
    /**
     * Clicks Pair, then answers the scanner intent the activity started with the given result.
     */
    private fun scan(activity: Activity, resultCode: Int, result: Intent?) {
        click(activity, "Pair")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, result)
    }

    @Test fun aCancelledScanDoesNothing_andAWrongCodeShowsTheDashboardsMessage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scan(activity, Activity.RESULT_CANCELED, null)
        scan(activity, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "wrong"))
        // Pairing runs on a plain thread that settle does not wait for, so this polls for the
        // toast. The cancelled scan shows none, hence the count of 1.
        waitFor("the message") { ShadowToast.shownToastCount() > 0 }
        assertEquals("This pairing code is unknown or was used already", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(prefs.getPaired())
        assertTrue("Pair" in texts(activity))
    }

    @Test fun statusStartStopSwitchAndUnpair() {
        pair()
        prefs.put("device_name", "Pixel")
        prefs.put("dashboard", "Shop")
        // One sent and one failed count for today, plus one log line.
        Store.get(app).apply { count("sent"); count("failed"); log("Sent #5") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = texts(activity)
        assertTrue(screen.containsAll(listOf("Pixel · Shop", "Gateway running", "Today: 1 sent, 0 received, 1 failed")))
        // A log line: abbreviated month, day, time, two spaces, then the message.
        assertTrue(screen.any { Regex("\\w{3} \\d+ \\d\\d:\\d\\d:\\d\\d  Sent #5").matches(it) })

        click(activity, "Stop")
        assertFalse(prefs.getRunning())
        // Robolectric records the stop request rather than carrying it out.
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        click(activity, "Start")
        assertTrue(prefs.getRunning())
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The switch starts checked because the key is unset, so one click turns forwarding off.
        click(activity, "Forward received SMS")
        assertFalse(prefs.p.getBoolean("receive_enabled", true))
        click(activity, "Unpair")
        assertFalse(prefs.getPaired())
        assertTrue("Pair" in texts(activity))
    }

    @Test fun scanContractBuildsTheScannersIntentAndReadsItsResult() {
        val options = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE, ScanOptions.EAN_13)
            .addExtra("n", 3).addExtra("names", arrayOf("a", "b")).addExtra("ids", arrayOf(1, 2))
        val intent = ScanContract().createIntent(app, options)
        assertEquals(CaptureActivity::class.java, options.captureActivity)
        assertEquals(CaptureActivity::class.java.name, intent.component?.className)
        assertEquals("QR_CODE,EAN_13", intent.getStringExtra("SCAN_FORMATS"))
        assertEquals(3, intent.getIntExtra("n", 0))
        assertArrayEquals(arrayOf("a", "b"), intent.getStringArrayExtra("names"))
        // An Integer array is not a String array extra, so it arrives as the array's toString.
        assertTrue(intent.getStringExtra("ids")!!.startsWith("[Ljava.lang.Integer;"))

        val ok = ScanContract().parseResult(Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "x").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        assertEquals(listOf("x", "QR_CODE", null), listOf(ok.contents, ok.formatName, ok.orientation))
        val back = Intent().putExtra("SCAN_RESULT", "x")
        // A cancelled result has no contents even though the intent carries SCAN_RESULT, and it
        // keeps that intent.
        val cancelled = ScanContract().parseResult(Activity.RESULT_CANCELED, back)
        assertNull(cancelled.contents)
        assertSame(back, cancelled.originalIntent)
    }
}
