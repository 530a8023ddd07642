/*
 * Stores the player's pairing state, device id, cached playlist and settings JSON, and boot and
 * server options in a private SharedPreferences file. Every read and write is wrapped in a
 * try/catch on Throwable, so a storage failure never propagates: reads fall back to a fixed
 * default, and writes are silently dropped. Writes use apply(), which updates the in-memory values
 * at once and saves to disk in the background. The device id is created lazily on first request
 * and then reused; pairing fields are written together by setPaired and cleared together by
 * clearPairing.
 */
package com.jalderex.player.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class ScreenStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("nexus_signs_prefs", Context.MODE_PRIVATE)

    companion object {
        // --- Keys ---
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_IS_PAIRED = "is_paired"
        private const val KEY_SCREEN_NAME = "screen_name"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_PLAYLIST_JSON = "playlist_json"
        private const val KEY_SETTINGS_JSON = "player_settings_json"
        private const val KEY_AUTO_BOOT = "auto_restart_boot"
        private const val KEY_LAUNCH_DELAY = "launch_delay_seconds"
        private const val KEY_FORCE_RESTART = "force_restart_player"
        private const val KEY_SERVER_OVERRIDE = "server_url_override"
        private const val KEY_WATCHDOG_ENABLED = "watchdog_auto_heal_enabled"
    }

    // --- Generation & Persistence ---
    fun getOrCreateDeviceId(): String {
        // A missing or blank stored id triggers a new one: the first 8 characters of a random
        // UUID, uppercased and prefixed, e.g. "ATV-3F2A9C1E".
        return try {
            var id = prefs.getString(KEY_DEVICE_ID, null)
            // Any later call returns the same persisted id, so it stays stable across launches.
            if (id == null || id.isBlank()) {
                val random = UUID.randomUUID().toString().substring(0, 8).uppercase()
                id = "ATV-$random"
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            id
        } catch (e: Throwable) {
            "ATV-" + UUID.randomUUID().toString().substring(0, 8).uppercase()
        }
    }

    /**
     * SharedPreferences treats putString with null as a removal, so calling setPaired(true)
     * without a name or token also erases any stored name and token.
     */
    fun setPaired(paired: Boolean, screenName: String? = null, authToken: String? = null) {
        try {
            prefs.edit()
                .putBoolean(KEY_IS_PAIRED, paired)
                .putString(KEY_SCREEN_NAME, screenName)
                .putString(KEY_AUTH_TOKEN, authToken)
                .apply()
        } catch (e: Throwable) {
            // Avoid crashing on storage access failure
        }
    }

    fun isPaired(): Boolean {
        return try {
            prefs.getBoolean(KEY_IS_PAIRED, false)
        } catch (e: Throwable) {
            false
        }
    }

    fun getScreenName(): String? {
        return try {
            prefs.getString(KEY_SCREEN_NAME, null)
        } catch (e: Throwable) {
            null
        }
    }

    fun getAuthToken(): String? {
        return try {
            prefs.getString(KEY_AUTH_TOKEN, null)
        } catch (e: Throwable) {
            null
        }
    }

    fun setAuthToken(token: String?) {
        try {
            // Blank tokens are removed rather than stored, so getAuthToken returns null instead of
            // "   ".
            if (token.isNullOrBlank()) {
                prefs.edit().remove(KEY_AUTH_TOKEN).apply()
            } else {
                prefs.edit().putString(KEY_AUTH_TOKEN, token.trim()).apply()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun savePlaylistJson(json: String?) {
        try {
            prefs.edit().putString(KEY_PLAYLIST_JSON, json).apply()
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun getPlaylistJson(): String? {
        return try {
            prefs.getString(KEY_PLAYLIST_JSON, null)
        } catch (e: Throwable) {
            null
        }
    }

    fun savePlayerSettingsJson(json: String) {
        try {
            prefs.edit().putString(KEY_SETTINGS_JSON, json).apply()
        } catch (e: Throwable) {
            // ignore
        }
    }

    fun getPlayerSettingsJson(): String? {
        return try {
            prefs.getString(KEY_SETTINGS_JSON, null)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Defaults to true when never set, so auto-restart on boot is on until explicitly turned off.
     */
    var isAutoBootEnabled: Boolean
        get() = try { prefs.getBoolean(KEY_AUTO_BOOT, true) } catch (e: Throwable) { true }
        set(value) { try { prefs.edit().putBoolean(KEY_AUTO_BOOT, value).apply() } catch (e: Throwable) { } }

    var launchDelaySeconds: Int
        get() = try { prefs.getInt(KEY_LAUNCH_DELAY, 0) } catch (e: Throwable) { 0 }
        set(value) { try { prefs.edit().putInt(KEY_LAUNCH_DELAY, value).apply() } catch (e: Throwable) { } }

    /**
     * Also defaults to true when the key was never written.
     */
    var isForceRestartEnabled: Boolean
        get() = try { prefs.getBoolean(KEY_FORCE_RESTART, true) } catch (e: Throwable) { true }
        set(value) { try { prefs.edit().putBoolean(KEY_FORCE_RESTART, value).apply() } catch (e: Throwable) { } }

    /** URL de servidor salva no aparelho. null = nenhuma configurada. */
    fun getServerUrlOverride(): String? {
        return try {
            // Whitespace-only values come back as null, so callers only need to check for null.
            prefs.getString(KEY_SERVER_OVERRIDE, null)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: Throwable) {
            null
        }
    }

    fun setServerUrlOverride(url: String?) {
        try {
            if (url.isNullOrBlank()) {
                prefs.edit().remove(KEY_SERVER_OVERRIDE).apply()
            } else {
                prefs.edit().putString(KEY_SERVER_OVERRIDE, url.trim().removeSuffix("/")).apply()
            }
        } catch (e: Throwable) {
            // ignore
        }
    }

    /**
     * Resets pairing and drops the cached playlist. It keeps the device id, the player settings
     * and the server override, so re-pairing reuses the same id and server.
     */
    fun clearPairing() {
        try {
            prefs.edit()
                .putBoolean(KEY_IS_PAIRED, false)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_SCREEN_NAME)
                .remove(KEY_PLAYLIST_JSON)
                .apply()
        } catch (e: Throwable) {
            // ignore
        }
    }

    /** Liga/desliga o guardião de auto-cura (padrão: ligado). */
    var isWatchdogEnabled: Boolean
        get() = try { prefs.getBoolean(KEY_WATCHDOG_ENABLED, true) } catch (e: Throwable) { true }
        set(value) { try { prefs.edit().putBoolean(KEY_WATCHDOG_ENABLED, value).apply() } catch (e: Throwable) { } }
}
