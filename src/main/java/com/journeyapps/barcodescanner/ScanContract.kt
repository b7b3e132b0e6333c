/*
 * Connects ScanOptions to a scanning activity through the Activity Result API. createIntent turns
 * the options into an Intent aimed at the chosen capture activity, and parseResult unpacks that
 * activity's returned extras into a ScanIntentResult. The two methods share no state, only the
 * fixed extra key strings.
 */
package com.journeyapps.barcodescanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContract

class ScanContract : ActivityResultContract<ScanOptions, ScanIntentResult>() {
    override fun createIntent(context: Context, input: ScanOptions): Intent {
        // Fills in the default capture activity when none was set, which writes back into the
        // caller's options object, so later launches with the same ScanOptions keep it.
        if (input.captureActivity == null) {
            input.captureActivity = CaptureActivity::class.java
        }
        return Intent(context, input.captureActivity).apply {
            action = "com.google.zxing.client.android.SCAN"
            // request only specified types
            // ScanOptions keeps its formats private, with no getter.
            val desiredBarcodeFormats = ScanOptions::class.java.getDeclaredField("desiredBarcodeFormats")
                .apply { isAccessible = true }.get(input) as Collection<*>?
            if (desiredBarcodeFormats != null) {
                // Joins the formats with bare commas, each through its toString: for example,
                // entries A and B become "A,B".
                val formats = StringBuilder()
                for (format in desiredBarcodeFormats) {
                    if (formats.isNotEmpty()) {
                        formats.append(',')
                    }
                    formats.append(format)
                }
                // A non-null but empty collection still puts an empty string here; only a null
                // collection leaves the extra out.
                putExtra("SCAN_FORMATS", formats.toString())
            }

            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            // Each extra goes in through its typed putExtra overload so it can be read back by
            // type. Types not listed, such as String or Short, fall to the else branch and arrive
            // as text.
            input.moreExtras.forEach { (key, value) ->
                when (value) {
                    is Int -> putExtra(key, value)
                    is Long -> putExtra(key, value)
                    is Boolean -> putExtra(key, value)
                    is Double -> putExtra(key, value)
                    is Float -> putExtra(key, value)
                    is Bundle -> putExtra(key, value)
                    is IntArray -> putExtra(key, value)
                    is LongArray -> putExtra(key, value)
                    is BooleanArray -> putExtra(key, value)
                    is DoubleArray -> putExtra(key, value)
                    is FloatArray -> putExtra(key, value)
                    // only String arrays go in as arrays; any other array is sent as text
                    is Array<*> -> if (value.isArrayOf<String>()) putExtra(key, value as Array<String>) else putExtra(key, value.toString())
                    else -> putExtra(key, value.toString())
                }
            }
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ScanIntentResult {
        return if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a null intent throws here.
            with(intent!!) {
                // Orientation is read with Int.MIN_VALUE as a sentinel default and mapped to null,
                // so an absent extra gives null rather than 0.
                ScanIntentResult(
                    getStringExtra("SCAN_RESULT"),
                    getStringExtra("SCAN_RESULT_FORMAT"),
                    getByteArrayExtra("SCAN_RESULT_BYTES"),
                    getIntExtra("SCAN_RESULT_ORIENTATION", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                    getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL"),
                    getStringExtra("SCAN_RESULT_IMAGE_PATH"),
                    intent)
            }
        } else {
            // Any other result code, such as a cancel, gives an all-null result that still carries
            // the returned intent, which may itself be null.
            ScanIntentResult(null, null, null, null, null, null, intent)
        }
    }
}
