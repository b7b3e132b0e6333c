// Stand-in for the web dashboard, the server that commands paired phones; it is not rebuilt here.
// It serves the two endpoints the app calls (POST /api/device/pair and /api/device/sync) on
// 127.0.0.1 and keeps pairing codes, devices and what each device sent in memory. Runs and tests
// play the dashboard's user through its methods: issue a pairing code, queue an SMS, read what arrived.
package com.torvitra.smsgora.dashboard

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Dashboard {
    class Device(val id: Int, val token: String, val name: String) {
        val outbox = ArrayDeque<JSONObject>()
        val reports = CopyOnWriteArrayList<JSONObject>()
        val inbound = CopyOnWriteArrayList<JSONObject>()
        val fcmTokens = CopyOnWriteArrayList<String>()
    }

    private class Failure(val status: Int, message: String, val errors: JSONObject = JSONObject()) : Exception(message)

    private val codes = mutableSetOf<String>()
    private val byToken = mutableMapOf<String, Device>()
    private var nextMessageId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/api"
    val devices get() = synchronized(this) { byToken.values.toList() }

    init {
        server.createContext("/api/device/pair") { answer(it) { body, _ -> pair(body) } }
        server.createContext("/api/device/sync") { answer(it, ::sync) }
        server.start()
    }

    @Synchronized fun pairingCode(): String = UUID.randomUUID().toString().substring(0, 8).also { codes += it }

    /** Queues an SMS for [device]; its next sync hands it out once. Returns the message id. */
    @Synchronized fun queue(device: Device, to: String, body: String): Long {
        val id = nextMessageId++
        device.outbox += JSONObject().put("id", id).put("to", to).put("body", body)
        return id
    }

    fun stop() = server.stop(0)

    private fun pair(body: JSONObject): JSONObject {
        if (!codes.remove(body.optString("code"))) throw Failure(404, "This pairing code is unknown or was used already")
        val device = Device(byToken.size + 1, UUID.randomUUID().toString(), body.optString("name", "Phone"))
        byToken[device.token] = device
        return JSONObject().put("token", device.token).put("device_id", device.id)
            .put("device_name", device.name).put("dashboard", "Dashboard stand-in")
    }

    private fun sync(body: JSONObject, token: String?): JSONObject {
        val device = byToken[token] ?: throw Failure(401, "Unknown device", JSONObject().put("need", "pair"))
        body.optJSONArray("reports")?.let { for (i in 0 until it.length()) device.reports += it.getJSONObject(i) }
        body.optJSONArray("inbound")?.let { for (i in 0 until it.length()) device.inbound += it.getJSONObject(i) }
        if (body.has("fcm_token")) device.fcmTokens += body.getString("fcm_token")
        val messages = JSONArray()
        while (device.outbox.isNotEmpty()) messages.put(device.outbox.removeFirst())
        return JSONObject().put("messages", messages)
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject, String?) -> JSONObject) {
        val (status, reply) = try {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            200 to JSONObject().put("success", true).put("data", synchronized(this) { handle(body, token) })
        } catch (f: Failure) {
            f.status to JSONObject().put("success", false).put("message", f.message).put("errors", f.errors)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
