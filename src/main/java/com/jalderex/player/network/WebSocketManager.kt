/*
 * Keeps one Socket.IO connection between the player and the signage backend, turning server events
 * into calls on a SignageSocketListener while tracking a pairing state. connect builds the socket,
 * attaches every event handler and only then opens it. On each connect the device registers itself
 * and joins its device room. SESSION_INITIALIZED moves currentState from UNPAIRED to PAIRING,
 * SCREEN_PAIRED moves it to PAIRED, and SCREEN_UNPAIRED resets it. sendHeartbeat and refreshCode
 * emit only while the socket reports connected, and after disconnect nothing is sent until connect
 * runs again.
 */
package com.jalderex.player.network

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import org.json.JSONObject

/**
 * serverUrl is parsed by URI.create inside connect, so a malformed value surfaces there as an
 * exception routed to listener.onError rather than failing at construction.
 */
class WebSocketManager(
    private val serverUrl: String = "http://192.168.1.100:5000",
    private val listener: SignageSocketListener
) {
    /**
     * Null until connect runs and again after disconnect; every use is a safe call, so emits on a
     * null socket are silently skipped.
     */
    private var socket: Socket? = null
    /**
     * Written only by the pairing handlers, sent with each heartbeat, and read by the ERROR
     * handler to decide whether errors reach the listener.
     */
    var currentState: DeviceState = DeviceState.UNPAIRED
        private set

    /**
     * Each callback is called directly from the matching socket handler in connect;
     * onScreenUpdated has an empty default body, so implementers may leave it out.
     */
    interface SignageSocketListener {
        fun onConnected()
        fun onSessionInitialized(pairingCode: String, pairUrl: String, expiresAt: Long)
        /**
         * authToken is null when the SCREEN_PAIRED payload has no authToken key, and playlistJson
         * is null when it holds no playlist object.
         */
        fun onDevicePaired(screenName: String, playlistJson: String?, authToken: String? = null)
        fun onScreenUnpaired()
        fun onPlaylistUpdated(playlistJson: String)
        fun onScreenUpdated(screenData: JSONObject) {}
        fun onRemoteCommandReceived(command: RemoteCommand, payload: JSONObject)
        fun onDisconnected(reason: String)
        fun onError(message: String)
    }

    /**
     * Handlers are attached before connect() is called so no early event is missed; any exception
     * during setup, such as a bad serverUrl, goes to onError instead of being thrown.
     */
    fun connect(deviceId: String, resolution: String) {
        try {
            val options = IO.Options().apply {
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE   // never give up
                // The delay between attempts starts at 2000 ms and is capped at 10000 ms, while
                // timeout limits a single connection attempt to 20000 ms.
                reconnectionDelay = 2000
                reconnectionDelayMax = 10000
                timeout = 20000
                // With forceNew false, IO.socket may reuse an existing manager for the same URL
                // instead of opening a separate one.
                forceNew = false
            }
            socket = IO.socket(URI.create(serverUrl), options)

            socket?.apply {
                // ── Connected ────────────────────────────────────────────────
                on(Socket.EVENT_CONNECT) {
                    Log.d("WebSocketManager", "Socket connected: ${socket?.id()}")
                    listener.onConnected()

                    // This handler runs on every connect, including each automatic reconnect, so
                    // registration and the room join are repeated after any drop.
                    val info = JSONObject().apply {
                        put("deviceId", deviceId)
                        put("metadata", JSONObject().apply {
                            put("platform", "android_tv")
                            put("appVersion", "v2.4.1-stable")
                            put("resolution", resolution)
                        })
                    }
                    socket?.emit("REGISTER_SCREEN", info)

                    // Always join the deviceId room
                    val roomJoin = JSONObject().apply {
                        put("deviceId", deviceId)
                        // Before pairing, the device id doubles as the screen id, so the room is
                        // addressed by deviceId; SCREEN_PAIRED later joins the real screen room.
                        put("screenId", deviceId)
                    }
                    socket?.emit("JOIN_DISPLAY_ROOM", roomJoin)
                }

                // ── Disconnected ─────────────────────────────────────────────
                on(Socket.EVENT_DISCONNECT) { args ->
                    val reason = args.getOrNull(0)?.toString() ?: "Unknown"
                    Log.w("WebSocketManager", "Socket disconnected: $reason")
                    listener.onDisconnected(reason)
                    // Socket.IO auto-reconnects — do NOT call connect() again here
                }

                // ── Pairing session ready ─────────────────────────────────────
                on("SESSION_INITIALIZED") { args ->
                    val data = args.getOrNull(0) as? JSONObject ?: return@on
                    val pairingCode = data.optString("pairingCode")
                    val pairUrl    = data.optString("pairUrl")
                    // The fallback expiry is 15 minutes ahead: 15 * 60 * 1000 = 900000 ms added to
                    // the current epoch time.
                    val expiresAt  = data.optLong("expiresAt", System.currentTimeMillis() + 15 * 60 * 1000)
                    currentState = DeviceState.PAIRING
                    Log.d("WebSocketManager", "Pairing session ready with code: $pairingCode")
                    listener.onSessionInitialized(pairingCode, pairUrl, expiresAt)
                }

                // ── Screen paired ─────────────────────────────────────────────
                on("SCREEN_PAIRED") { args ->
                    val data         = args.getOrNull(0) as? JSONObject ?: return@on
                    val screenName   = data.optString("name", "Lumen Display")
                    val playlistObj  = data.optJSONObject("playlist")
                    // The has() check keeps a missing key as null rather than optString's default,
                    // so onDevicePaired can tell an absent token apart.
                    val authToken    = if (data.has("authToken")) data.optString("authToken") else null

                    // Join the screen's display room for real-time updates
                    val screenId = data.optString("screenId", "")
                    // An absent or empty screenId skips the extra join; the device still stays in
                    // the deviceId room joined on connect.
                    if (screenId.isNotEmpty()) {
                        socket?.emit("JOIN_DISPLAY_ROOM", JSONObject().apply {
                            put("deviceId", deviceId)
                            put("screenId", screenId)
                        })
                    }

                    // State is set before the listener call, so a listener reading currentState
                    // already sees PAIRED.
                    currentState = DeviceState.PAIRED
                    Log.d("WebSocketManager", "Screen successfully PAIRED: $screenName")
                    listener.onDevicePaired(screenName, playlistObj?.toString(), authToken)
                }

                // ── Screen unpaired ───────────────────────────────────────────
                on("SCREEN_UNPAIRED") {
                    // The payload is ignored; this event only resets the state and notifies the
                    // listener.
                    currentState = DeviceState.UNPAIRED
                    listener.onScreenUnpaired()
                }

                // ── Playlist updates — one handler shared by all playlist event names ──
                val handlePlaylistUpdate: (Array<Any?>) -> Unit = { args ->
                    val payload = args.getOrNull(0) as? JSONObject
                    if (payload != null) {
                        // Lookup order is an object under playlist, then an object under
                        // activePlaylist, then playlist as text; e.g. {"activePlaylist":{"id":3}}
                        // forwards {"id":3}.
                        val playlistObj = payload.optJSONObject("playlist")
                            ?: payload.optJSONObject("activePlaylist")
                        val playlistStr = playlistObj?.toString()
                            ?: payload.optString("playlist", "")
                        Log.d("WebSocketManager", "Received real-time playlist update: ${playlistStr.take(80)}")
                        // Payloads with none of these keys yield no text and are dropped without a
                        // listener call; the log shows at most the first 80 characters.
                        if (playlistStr.isNotEmpty()) listener.onPlaylistUpdated(playlistStr)
                    }
                }

                // Both spellings are registered because Socket.IO matches event names exactly,
                // including case.
                on("DEPLOY_PLAYLIST_UPDATE") { handlePlaylistUpdate(it) }
                on("deploy_playlist_update") { handlePlaylistUpdate(it) }
                on("SYNC_PLAYLIST") { handlePlaylistUpdate(it) }

                // All of these names share the same extraction, so the player treats them
                // identically.
                on("PLAYLIST_UPDATED") { handlePlaylistUpdate(it) }
                on("CONTENT_UPDATED") { handlePlaylistUpdate(it) }
                on("PLAYLIST_PUSHED") { handlePlaylistUpdate(it) }
                on("MEDIA_SYNC") { handlePlaylistUpdate(it) }
                on("PUSH_CONTENT") { handlePlaylistUpdate(it) }
                on("PUSH_PLAYLIST") { handlePlaylistUpdate(it) }
                on("FORCE_CAMPAIGN_BROADCAST") { handlePlaylistUpdate(it) }
                on("CAMPAIGN_DEPLOYED") { handlePlaylistUpdate(it) }
                on("DISPATCH_CONTENT") { handlePlaylistUpdate(it) }

                // ── Screen updated (settings) ─────────────────────────────────
                on("SCREEN_UPDATED") { args ->
                    val screenData = args.getOrNull(0) as? JSONObject ?: return@on
                    Log.d("WebSocketManager", "Received screen settings update")
                    // Non-object payloads are ignored; the listener gets the whole object
                    // unfiltered.
                    listener.onScreenUpdated(screenData)
                }

                // ── Remote commands — handle ALL possible command event names ──
                val handleRemoteCommand: (Array<Any?>) -> Unit = { args ->
                    val payload = args.getOrNull(0) as? JSONObject
                    if (payload != null) {
                        // action takes precedence over command, and uppercase() makes matching
                        // case-insensitive; e.g. {"command":"resume"} becomes RESUME and maps to
                        // PLAY.
                        val actionStr = payload.optString("action", "").ifEmpty {
                            payload.optString("command", "")
                        }.uppercase()
                        Log.d("WebSocketManager", "Received remote command: $actionStr")
                        // Unrecognised or missing actions map to UNKNOWN and are still passed on
                        // with the full payload for the listener to handle.
                        val command = when (actionStr) {
                            "RELOAD", "REFRESH"               -> RemoteCommand.RELOAD
                            "TOGGLE_AUDIO"                    -> RemoteCommand.TOGGLE_AUDIO
                            "MUTE"                            -> RemoteCommand.MUTE
                            "UNMUTE"                          -> RemoteCommand.UNMUTE
                            "PAUSE", "STOP"                   -> RemoteCommand.PAUSE
                            "PLAY", "RESUME", "UNPAUSE"       -> RemoteCommand.PLAY
                            "SYNC", "RESYNC", "FORCE_SYNC",
                            "UPDATE_CONTENT"                  -> RemoteCommand.UPDATE_CONTENT
                            else                              -> RemoteCommand.UNKNOWN
                        }
                        listener.onRemoteCommandReceived(command, payload)
                    }
                }

                // The four event names all share one handler, so they are interchangeable.
                on("EXECUTE_COMMAND") { handleRemoteCommand(it) }
                on("REMOTE_COMMAND")  { handleRemoteCommand(it) }
                on("DEVICE_COMMAND")  { handleRemoteCommand(it) }
                on("COMMAND")         { handleRemoteCommand(it) }

                // ── Server-side errors — reported to the listener only while not paired ──
                on("ERROR") { args ->
                    val payload = args.getOrNull(0) as? JSONObject
                    // Socket Error is used only when the payload is not a JSONObject; an object
                    // lacking message gives optString's default instead.
                    val msg = payload?.optString("message") ?: "Socket Error"
                    Log.w("WebSocketManager", msg)
                    // Once paired, server errors are only logged and never reach onError.
                    if (currentState != DeviceState.PAIRED) {
                        listener.onError(msg)
                    }
                }

                // ── Connect error — do NOT throw, Socket.IO will reconnect ────
                on(Socket.EVENT_CONNECT_ERROR) {
                    Log.w("WebSocketManager", "Connect error — will retry")
                }

                // Opens the connection only after every handler above is attached.
                connect()
            }

        } catch (e: Exception) {
            Log.e("WebSocketManager", "Connection error", e)
            listener.onError(e.message ?: "Failed to connect to backend")
        }
    }

    /**
     * Does nothing without a connected socket, so heartbeats during a reconnect gap are dropped
     * rather than queued; state carries the enum constant name, e.g. PAIRING.
     */
    fun sendHeartbeat(deviceId: String) {
        if (socket?.connected() == true) {
            val heartbeatData = JSONObject().apply {
                put("deviceId", deviceId)
                put("state", currentState.name)
            }
            socket?.emit("HEARTBEAT", heartbeatData)
        }
    }

    /**
     * Uses the same connected guard as sendHeartbeat; any reply is only seen through the handlers
     * attached in connect.
     */
    fun refreshCode(deviceId: String) {
        if (socket?.connected() == true) {
            val data = JSONObject().apply { put("deviceId", deviceId) }
            socket?.emit("REFRESH_PAIRING_CODE", data)
        }
    }

    /**
     * off() removes every handler after disconnecting so none fire later, and clearing socket
     * turns heartbeat and refresh calls into no-ops until connect builds a new socket.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket = null
    }
}
