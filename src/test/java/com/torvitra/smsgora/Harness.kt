/*
 * Gives each Robolectric test a fresh setup: a new local dashboard with Api.base pointed at it, a
 * reset Store singleton and a fake SMS system service. After each test, it drains the gateway's
 * worker and stops the server. Helpers run queued work, pair and start the gateway as the app
 * would, and fire status PendingIntents as the radio does. They also find views by text and build
 * the 3GPP PDUs the receivers parse.
 */
package com.torvitra.smsgora

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.ServiceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import com.android.internal.telephony.ISms
import com.torvitra.smsgora.dashboard.Dashboard
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Per test: a new dashboard stand-in that Api points at, a new Store, no gateway. */
abstract class Harness {
    lateinit var dash: Dashboard
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    @Before fun startDashboard() {
        dash = Dashboard()
        Api.base = dash.url
        // Closes and nulls Store's private singleton, so the next Store.get opens a new one and no
        // test sees another test's reports or log.
        Store::class.java.getDeclaredField("inst").apply { isAccessible = true }.run { (get(null) as Store?)?.close(); set(null, null) }
        // The phone's SMS service, asked for the default SMS subscription (1); ShadowSmsManager sends.
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.returnType) {
                Int::class.java -> 1
                Boolean::class.java -> false
                else -> if (m.name == "asBinder") ServiceManager.getService("isms") else null
            }
        } as ISms
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }

    @After fun stopAll() {
        // Waits up to 10 s for a round still in flight, so it cannot reach the next test's
        // dashboard or Store.
        GatewayService.instance?.let { worker(it).apply { shutdown() }.awaitTermination(10, TimeUnit.SECONDS) }
        GatewayService.instance = null
        dash.stop()
    }

    private fun worker(s: GatewayService) =
        GatewayService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(s) as ExecutorService

    /** Runs what the main looper and the gateway's thread have queued, until both are quiet. */
    fun settle() {
        // Runs three passes because each side can queue work for the other: a main-looper
        // broadcast may poke the gateway, whose round queues more. Waiting on an empty task
        // returns once everything queued before it on the single thread has run.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            GatewayService.instance?.let { worker(it).submit {}.get() }
        }
    }

    /**
     * Covers threads that settle does not, such as MainActivity's pairing thread. It polls every
     * 20 ms, idling the main looper so runOnUiThread posts run, and fails with
     * IllegalStateException after 10 s.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Pairs with the stand-in as the launcher activity does, and sets the running flag. */
    fun pair(): Dashboard.Device {
        val answer = Api.post("/device/pair", JSONObject().put("code", dash.pairingCode()), null)
        prefs.put("token", answer.getString("token"))
        prefs.p.edit { putBoolean("running", true) }
        return dash.devices.last()
    }

    /** The host's start of the gateway. */
    fun startGateway(intent: Intent = Intent(app, GatewayService::class.java)): GatewayService =
        Robolectric.buildService(GatewayService::class.java, intent).create().startCommand(0, 1).get()

    /** What the radio does with a status PendingIntent. */
    fun radio(pi: PendingIntent, code: Int = Activity.RESULT_OK, pdu: ByteArray? = null) {
        pi.send(app, code, pdu?.let { Intent().putExtra("pdu", it).putExtra("format", "3gpp") })
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Buttons and Switches are TextViews, so this finds them by label and clicks the first match.
     */
    fun click(a: Activity, label: String) = views(a.window.decorView).first { it is TextView && it.text == label }.performClick()

    companion object {
        private const val TIME = "62216171900000" // 2026-12-16 17:09:00 UTC as semi-octets
        // Pads odd lengths with F, then swaps each digit pair: 15550001 becomes 51550010, and 123
        // becomes 21F3.
        private fun semiOctets(s: String) = (if (s.length % 2 == 1) s + "F" else s).chunked(2).joinToString("") { it.reversed() }
        // The digit count in two hex digits, then type 91 for an international number. For
        // example, 15550004 gives 0891 followed by 51550040.
        private fun address(number: String) = "%02X91".format(number.length) + semiOctets(number)
        private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Packs 7-bit codes least significant bit first. For example, "hi" gives E8 (h is 0x68,
        // plus i's low bit) and then 34 (i's other six bits). A char's low seven bits match the
        // GSM default alphabet for letters, digits and space.
        private fun gsm7(text: String): String {
            val out = StringBuilder()
            var acc = 0
            var bits = 0
            for (ch in text) {
                acc = acc or (ch.code and 0x7F shl bits)
                bits += 7
                while (bits >= 8) { out.append("%02X".format(acc and 0xFF)); acc = acc ushr 8; bits -= 8 }
            }
            if (bits > 0) out.append("%02X".format(acc and 0xFF))
            return out.toString()
        }

        /** An SMS-DELIVER PDU as the radio hands it to SMS_RECEIVED. */
        fun deliverPdu(from: String, text: String) = hex("0004" + address(from) + "0000" + TIME + "%02X".format(text.length) + gsm7(text))

        /** An SMS-STATUS-REPORT PDU with the given TP-Status. */
        fun statusPdu(to: String, status: Int) = hex("000601" + address(to) + TIME + TIME + "%02X".format(status))

        // Puts the pdus in an Object array with format 3gpp, the layout that SMS_RECEIVED
        // broadcasts carry.
        fun smsReceived(vararg pdus: ByteArray) = Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(*pdus)).putExtra("format", "3gpp")
    }
}
