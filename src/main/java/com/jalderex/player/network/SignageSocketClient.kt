/*
 * Wraps a Socket.IO connection to the signage backend and turns server events into calls on a
 * SocketEventListener. connect builds the socket, attaches every handler and only then opens it.
 * Each connect sends REGISTER_SCREEN, the server answers with SESSION_INITIALIZED for pairing, and
 * SCREEN_PAIRED and PLAYLIST_UPDATED deliver playlists as JSON strings. sendHeartbeat and
 * refreshPairingCode emit only while connected, and disconnect clears the socket so connect can
 * run again.
 */
package com.jalderex.player.network

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

class SignageSocketClient(
    private val serverUrl: String = "http://192.168.1.100:5000",
    private val listener: SocketEventListener
) {
    interface SocketEventListener {
        fun onSessionInitialized(pairingCode: String, pairUrl: String, expiresAt: Long)
        fun onScreenPaired(screenName: String, playlistJson: String?)
        fun onPlaylistUpdated(playlistJson: String)
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onError(message: String)
    }

    /**
     * Null before connect and after disconnect; the connected() checks treat null as not
     * connected.
     */
    private var socket: Socket? = null

    /**
     * Failures while parsing the URL or building the socket are caught and passed to onError
     * rather than thrown to the caller.
     */
    fun connect(deviceId: String, resolution: String) {
        try {
            val options = IO.Options().apply {
                // With these values the client retries up to 20 times, waiting 2000 ms before the
                // first retry, and gives up on an attempt after 10000 ms.
                reconnection = true
                reconnectionAttempts = 20
                reconnectionDelay = 2000
                timeout = 10000
            }
            
            socket = IO.socket(URI.create(serverUrl), options)

            // Fires on every connect, including automatic reconnects, so the device registers
            // again each time the link returns.
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d("SignageSocket", "Connected to signage backend")
                listener.onConnected()

                // Immediate event registration after connecting
                val registerData = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("metadata", JSONObject().apply {
                        put("platform", "android_tv")
                        put("appVersion", "v2.4.1-stable")
                        put("resolution", resolution)
                    })
                }
                socket?.emit("REGISTER_SCREEN", registerData)
            }

            socket?.on(Socket.EVENT_DISCONNECT) { args ->
                val reason = args.getOrNull(0)?.toString() ?: "Unknown"
                Log.w("SignageSocket", "Disconnected: $reason")
                listener.onDisconnected(reason)
            }

            socket?.on("SESSION_INITIALIZED") { args ->
                val data = args.getOrNull(0) as? JSONObject ?: return@on
                val pairingCode = data.optString("pairingCode")
                val pairUrl = data.optString("pairUrl")
                // Without expiresAt the code expires 15 × 60 × 1000 = 900000 ms from now.
                val expiresAt = data.optLong("expiresAt", System.currentTimeMillis() + 15 * 60 * 1000L)
                Log.d("SignageSocket", "Session initialized with code: $pairingCode")
                listener.onSessionInitialized(pairingCode, pairUrl, expiresAt)
            }

            socket?.on("SCREEN_PAIRED") { args ->
                val data = args.getOrNull(0) as? JSONObject ?: return@on
                val screenName = data.optString("name", "Acme Display")
                // Null when the payload has no playlist object, whereas PLAYLIST_UPDATED passes an
                // empty string in that case.
                val playlistJson = data.optJSONObject("playlist")?.toString()
                Log.d("SignageSocket", "Screen paired event: $screenName")
                listener.onScreenPaired(screenName, playlistJson)
            }

            socket?.on("PLAYLIST_UPDATED") { args ->
                val data = args.getOrNull(0) as? JSONObject ?: return@on
                val playlistJson = data.optJSONObject("playlist")?.toString() ?: ""
                listener.onPlaylistUpdated(playlistJson)
            }

            socket?.on("ERROR") { args ->
                val data = args.getOrNull(0) as? JSONObject
                // optString gives an empty string for a missing key, so the fallback text appears
                // only when the payload is absent or not a JSON object.
                val msg = data?.optString("message") ?: "Socket error"
                listener.onError(msg)
            }

            socket?.connect()
        } catch (e: Exception) {
            Log.e("SignageSocket", "Failed to connect", e)
            listener.onError(e.message ?: "Failed to connect to backend")
        }
    }

    fun sendHeartbeat(deviceId: String) {
        // While disconnected the heartbeat is dropped, not queued.
        if (socket?.connected() == true) {
            val data = JSONObject().apply {
                put("deviceId", deviceId)
            }
            socket?.emit("HEARTBEAT", data)
        }
    }

    fun refreshPairingCode(deviceId: String) {
        if (socket?.connected() == true) {
            val data = JSONObject().apply {
                put("deviceId", deviceId)
            }
            socket?.emit("REFRESH_PAIRING_CODE", data)
        }
    }

    fun disconnect() {
        socket?.disconnect()
        // Removing all handlers keeps a later connect from attaching a second set on top of these.
        socket?.off()
        socket = null
    }
}
