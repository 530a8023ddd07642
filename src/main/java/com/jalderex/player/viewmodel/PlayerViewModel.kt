/*
 * Drives a signage player screen by keeping the pairing state it stores, holding a WebSocket
 * session to a backend and turning socket callbacks into a UI state flow that screens observe.
 * initPlayer must be called first: it restores playback from storage when the screen is already
 * paired, creates the socket manager with this ViewModel as listener, and starts a heartbeat loop
 * tied to viewModelScope. Pairing, playlist and unpairing callbacks write to ScreenStorage before
 * changing uiState, and playlist changes also start a background prefetch into MediaCache. Once
 * the screen is paired, session and error callbacks no longer replace the current state.
 */
package com.jalderex.player.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalderex.player.data.MediaCache
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.network.WebSocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlayerViewModel(application: Application) : AndroidViewModel(application), WebSocketManager.SignageSocketListener {

    val storage = ScreenStorage(application)
    val mediaCache = MediaCache(application)
    private var socketManager: WebSocketManager? = null

    private val _uiState = MutableStateFlow<PlayerUiState>(PlayerUiState.Initializing)
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _lastRemoteCommand = MutableStateFlow<RemoteCommand?>(null)
    val lastRemoteCommand: StateFlow<RemoteCommand?> = _lastRemoteCommand.asStateFlow()

    /**
     * Read or created once at construction, so connect, heartbeat and code refresh all send the
     * same id.
     */
    val deviceId: String = storage.getOrCreateDeviceId()

    /**
     * A stored override wins unless it is null or blank; an override of "   " falls back to
     * fallbackUrl.
     */
    fun getEffectiveBackendUrl(fallbackUrl: String = "https://cms.signage-backend.example"): String {
        val override = storage.getServerUrlOverride()
        return if (!override.isNullOrBlank()) override else fallbackUrl
    }

    fun initPlayer(resolution: String, backendUrl: String = "https://cms.signage-backend.example") {
        val effectiveBackendUrl = getEffectiveBackendUrl(backendUrl)
        // A paired screen goes straight to playback from the stored name and playlist, without
        // waiting for the socket.
        if (storage.isPaired()) {
            _uiState.value = PlayerUiState.ActivePlayback(
                screenName = storage.getScreenName() ?: "Signage Display",
                playlistJson = storage.getPlaylistJson()
            )
        }
        
        // Passing this as listener routes every socket event into the override methods below.
        socketManager = WebSocketManager(effectiveBackendUrl, this)
        socketManager?.connect(deviceId, resolution)

        // Start persistent heartbeat ticker (every 2s)
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled as the ViewModel is cleared.
            while (isActive) {
                delay(2000)
                socketManager?.sendHeartbeat(deviceId)
            }
        }
    }

    fun refreshCode() {
        socketManager?.refreshCode(deviceId)
    }

    override fun onConnected() {
        _isConnected.value = true
    }

    override fun onDisconnected(reason: String) {
        _isConnected.value = false
    }

    override fun onSessionInitialized(pairingCode: String, pairUrl: String, expiresAt: Long) {
        // Keep screen paired if it already is - do NOT bounce back to pairing UI
        if (storage.isPaired()) return
        _uiState.value = PlayerUiState.Pairing(pairingCode, pairUrl, expiresAt)
    }

    override fun onDevicePaired(screenName: String, playlistJson: String?, authToken: String?) {
        // Storage is written before the state changes, so a later initPlayer call resumes playback
        // from it.
        storage.setPaired(true, screenName, authToken)
        storage.savePlaylistJson(playlistJson)
        _uiState.value = PlayerUiState.ActivePlayback(screenName, playlistJson)

        // Offline Pre-fetch cache assets!
        viewModelScope.launch {
            mediaCache.prefetchPlaylist(playlistJson)
        }
    }

    override fun onPlaylistUpdated(playlistJson: String) {
        storage.savePlaylistJson(playlistJson)
        val current = _uiState.value
        // An update during playback keeps the current screen name. A paired screen in another
        // state, such as Initializing, moves into playback under its stored name.
        if (current is PlayerUiState.ActivePlayback) {
            _uiState.value = current.copy(playlistJson = playlistJson)
        } else if (storage.isPaired()) {
            _uiState.value = PlayerUiState.ActivePlayback(
                screenName = storage.getScreenName() ?: "Signage Display",
                playlistJson = playlistJson
            )
        }

        // Background Pre-fetch
        viewModelScope.launch {
            mediaCache.prefetchPlaylist(playlistJson)
        }
    }

    override fun onScreenUnpaired() {
        // Pairing is cleared first so that isPaired() is false for later session callbacks. That
        // lets onSessionInitialized show the Pairing state again.
        storage.clearPairing()
        // Refresh code
        socketManager?.refreshCode(deviceId)
        _uiState.value = PlayerUiState.Initializing
    }

    override fun onRemoteCommandReceived(command: RemoteCommand, payload: JSONObject) {
        // Only the command is kept and the payload is dropped. StateFlow also skips a value equal
        // to the current one, so the same command twice in a row emits once.
        _lastRemoteCommand.value = command
    }

    override fun onScreenUpdated(screenData: JSONObject) {
        val screen = screenData.optJSONObject("screen")
        // Settings come from a nested "screen" object when it has them, otherwise from the top
        // level.
        val hw = screen?.optJSONObject("hardwareSettings") ?: screenData.optJSONObject("hardwareSettings")
        if (hw != null) {
            // Each key is applied only when present, so absent keys leave the stored values
            // unchanged.
            if (hw.has("autoRestartOnBoot")) {
                storage.isAutoBootEnabled = hw.optBoolean("autoRestartOnBoot", true)
            }
            if (hw.has("launchDelaySeconds")) {
                storage.launchDelaySeconds = hw.optInt("launchDelaySeconds", 0)
            }
            if (hw.has("forceRestartOnClose")) {
                storage.isForceRestartEnabled = hw.optBoolean("forceRestartOnClose", true)
            }
        }
    }

    override fun onError(message: String) {
        // Paired screens keep their current state instead of showing an error screen
        if (!storage.isPaired()) {
            _uiState.value = PlayerUiState.Error(message)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the socket when the ViewModel is destroyed.
        socketManager?.disconnect()
    }
}
