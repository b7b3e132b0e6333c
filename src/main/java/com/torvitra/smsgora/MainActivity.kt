/*
 * Builds its whole screen in code inside one vertical LinearLayout and rebuilds it from scratch in
 * refresh. refresh runs on every resume and after every button. Unpaired, the screen offers only a
 * scan of the pairing QR code. The result comes back to onActivityResult, which pairs on a
 * background thread, saves the dashboard's answer, sets the running flag, starts the gateway and
 * refreshes on the UI thread.
 */
package com.torvitra.smsgora

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/** The launcher screen: pairing by QR code, then the gateway's state and controls. */
class MainActivity : Activity() {
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(box) })
        val perms = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE)
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33) perms += Manifest.permission.POST_NOTIFICATIONS
        requestPermissions(perms.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun text(s: String) = box.addView(TextView(this).apply { text = s })

    private fun button(label: String, onClick: () -> Unit) =
        box.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })

    private fun refresh() {
        box.removeAllViews()
        val prefs = Prefs(this)
        if (!prefs.getPaired()) {
            text("Not paired. Scan the pairing code that the dashboard shows.")
            button("Pair") {
                val options = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("Scan the dashboard's pairing code")
                startActivityForResult(ScanContract().createIntent(this, options), SCAN)
            }
            return
        }
        val store = Store.get(this)
        // The values come in the order sent, received, failed. After one sent and one failed
        // count, the line reads "1 sent, 0 received, 1 failed".
        val (sent, received, failed) = store.today()
        text("${prefs.str("device_name")} · ${prefs.str("dashboard")}")
        text(if (prefs.getRunning()) "Gateway running" else "Gateway stopped")
        text("Today: $sent sent, $received received, $failed failed")
        text("Pending: ${store.reportCount()} reports, ${store.inboundCount()} received SMS")
        if (prefs.getRunning()) button("Stop") {
            // The flag is written before the service stops. With it false, app start, boot and
            // watchdog start nothing, as GatewayTest checks.
            prefs.p.edit { putBoolean("running", false) }
            stopService(Intent(this, GatewayService::class.java))
            refresh()
        } else button("Start") {
            prefs.p.edit { putBoolean("running", true) }
            GatewayService.start(this)
            refresh()
        }
        box.addView(Switch(this).apply {
            text = "Forward received SMS"
            // An unset key reads as on, so forwarding starts enabled.
            isChecked = prefs.p.getBoolean("receive_enabled", true)
            setOnCheckedChangeListener { _, on -> prefs.p.edit { putBoolean("receive_enabled", on) } }
        })
        button("Unpair") {
            prefs.clearPairing()
            stopService(Intent(this, GatewayService::class.java))
            refresh()
        }
        val line = PushLambda(1, SimpleDateFormat("MMM d HH:mm:ss", Locale.getDefault()))
        // MainActivityTest expects each line as the time in the pattern above, then two spaces,
        // then the message.
        store.lastLog(30).forEach { text(line(it) as String) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SCAN) return
        // contents is null for a cancelled scan, which leaves the screen as it was.
        val code = ScanContract().parseResult(resultCode, data).contents ?: return
        // Api.post blocks, and network access on the main thread would throw
        // NetworkOnMainThreadException.
        thread {
            val message = try {
                val answer = Api.post("/device/pair", JSONObject().put("code", code).put("name", Build.MODEL), null)
                val prefs = Prefs(this)
                for (key in listOf("token", "device_id", "device_name", "dashboard")) prefs.put(key, answer.optString(key))
                prefs.p.edit { putBoolean("running", true) }
                GatewayService.start(this)
                "Paired as ${answer.optString("device_name")}"
            } catch (e: IOException) {
                e.message ?: "Pairing failed"
            }
            // The toast and the rebuilt views have to be made on the UI thread.
            runOnUiThread {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                refresh()
            }
        }
    }

    companion object {
        const val SCAN = 49374
    }
}
