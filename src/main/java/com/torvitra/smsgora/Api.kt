/*
 * Sends JSON POST requests to the dashboard API over one shared OkHttp client. Each reply's
 * success envelope becomes either its data object or an ApiError. Each call blocks the calling
 * thread until the response is read.
 */
package com.torvitra.smsgora

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

object Api {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The dashboard's API root; a run or test points it at the dashboard stand-in. */
    var base = "https://api.example/smsgora/api"

    /** Failure reported by [post]; [needPair] is set when the phone has to be paired again. */
    class ApiError(message: String, val needPair: Boolean) : IOException(message)

    /**
     * The URL is base and path joined as plain strings, so path should start with a slash, as
     * "/device/pair" does. The bearer header is added only when a token is given.
     */
    fun post(path: String, body: JSONObject, token: String?): JSONObject {
        val req = Request.Builder()
            .url(base + path)
            .method("POST", body.toString().toRequestBody(JSON))
            .apply {
                header("Accept", "application/json")
                header("User-Agent", "SMSGora-Android/1.0.2")
                if (token != null) header("Authorization", "Bearer $token")
            }
            .build()

        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A body that is not a JSON object, including an empty one, becomes null and then
            // counts as a failure even on HTTP 200.
            val json = try {
                JSONObject(raw)
            } catch (e: Exception) {
                null
            }
            if (resp.code !in 200..299 || json == null || !json.optBoolean("success")) {
                val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "Server error (HTTP ${resp.code})"
                // needPair is set when errors.need is "pair", or on HTTP 401 from any path but
                // /device/pair. A 401 from the pair call itself only reports the message.
                val need = json?.optJSONObject("errors")?.optString("need") == "pair"
                throw ApiError(msg, need || resp.code == 401 && path != "/device/pair")
            }
            // A successful reply without a data object yields an empty JSONObject instead of null.
            return json.optJSONObject("data") ?: JSONObject()
        }
    }
}
