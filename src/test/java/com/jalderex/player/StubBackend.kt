/*
 * Starts a Node server process on a free local port, drives it over HTTP by posting JSON, emitting
 * device events and reading the screens list, and pumps Robolectric's main looper until a
 * condition holds. The constructor blocks until the server reports ready, and close kills the
 * process.
 */
package com.jalderex.player

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the stand-in backend of stubs/backend on 127.0.0.1, serving the files of filesDir. */
class StubBackend(filesDir: File) : Closeable {
    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed again so the server
     * can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("node", "stubs/backend/server.js", "$port", filesDir.path)
        .redirectErrorStream(true).start()

    init {
        // Blocks until the first output line arrives, and throws unless it starts with
        // "listening".
        check(process.inputStream.bufferedReader().readLine()?.startsWith("listening") == true)
    }

    fun post(path: String, body: JSONObject): Int {
        val conn = URL("$url$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request and waits for the reply.
        return conn.responseCode.also { conn.disconnect() }
    }

    fun emit(deviceId: String, event: String, data: JSONObject) =
        post("/emit", JSONObject().put("deviceId", deviceId).put("event", event).put("data", data))

    fun screen(deviceId: String): JSONObject? {
        val screens = JSONArray(URL("$url/screens").readText())
        // Null when no screen has this deviceId.
        return (0 until screens.length()).map { screens.getJSONObject(it) }.firstOrNull { it.getString("deviceId") == deviceId }
    }

    override fun close() {
        process.destroy()
    }
}

/** Runs the main looper's due work until condition holds, for work that other threads hand it. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
        // Runs due main-looper tasks, then sleeps so other threads can post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
