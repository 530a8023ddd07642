/*
 * Robolectric tests of MainActivity's WebView path. Each test builds the activity with setup(),
 * then calls the captured WebViewClient, the two JavaScript bridges and the paused main looper
 * directly instead of loading real pages. The view and bridge properties are getters that look up
 * the current controller's activity, so after a second start() they refer to the new one. The last
 * test serves files from a StubBackend to exercise downloads.
 */
package com.jalderex.player

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.jalderex.player.data.ScreenStorage
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds the files the stub backend serves, and is removed after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh ScreenStorage on each access, reading whatever the activity last stored.
     */
    private val storage get() = ScreenStorage(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.player_webview)!!
    private val retryPanel get() = activity.findViewById<View>(R.id.player_retry)!!
    /**
     * Both bridges are read back from the shadow WebView under the names MainActivity registered.
     */
    private val settings get() = shadowOf(webView).getJavascriptInterface("NativeSettings") as NativeSettingsBridge
    private val bridge get() = shadowOf(webView).getJavascriptInterface("NativeStorage") as NativeStorageBridge

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Replays the callback order of a real failed load (started, error, finished), so the client's
     * flag keeps the panel visible after onPageFinished.
     */
    private fun failMainFrameLoad(description: String) {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, webView.url, null)
        client.onReceivedError(webView, request(mainFrame = true), error(description))
        client.onPageFinished(webView, webView.url)
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = description
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(webView.url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Advances the paused main-looper clock and runs whatever falls due, which is how the
     * watchdog's postDelayed check fires.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun startLoadsAdminLoginWithBothBridges() {
        start()
        assertEquals(BuildConfig.DEFAULT_ADMIN_URL, shadowOf(webView).lastLoadedUrl)
        assertNotNull(settings)
        assertNotNull(bridge)
        assertTrue(webView.settings.javaScriptEnabled)

        // The second start builds a new activity, which reads the override stored here.
        storage.setServerUrlOverride("http://127.0.0.1:8080")
        start()
        assertEquals("http://127.0.0.1:8080/m/login", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loadErrorShowsRetryPanelAndItsButtonReloads() {
        start()
        val client = shadowOf(webView).webViewClient
        // An error on a subresource leaves the panel hidden.
        client.onReceivedError(webView, request(mainFrame = false), error("subresource"))
        assertEquals(View.GONE, retryPanel.visibility)

        failMainFrameLoad("net::ERR_CONNECTION_REFUSED")
        assertEquals(View.VISIBLE, retryPanel.visibility)
        assertEquals("net::ERR_CONNECTION_REFUSED", activity.findViewById<TextView>(R.id.player_retry_message)!!.text.toString())

        // The button calls retry: the panel is hidden and exactly one reload happens.
        activity.findViewById<View>(R.id.player_retry_button)!!.performClick()
        assertEquals(View.GONE, retryPanel.visibility)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        failMainFrameLoad("timeout")
        // A clean load after a failure, started and finished without an error, hides the panel
        // again.
        client.onPageStarted(webView, webView.url, null)
        client.onPageFinished(webView, webView.url)
        assertEquals(View.GONE, retryPanel.visibility)
    }

    @Test
    fun settingsAreKeptAndMirroredIntoStorage() {
        start()
        val json = """{"autoRestartOnBoot":false,"forceRestartOnClose":false,"watchdogEnabled":false,"volume":40}"""
        // getSettings returns the saved JSON unchanged, and its three booleans are copied into
        // ScreenStorage.
        assertTrue(settings.saveSettings(json))
        assertEquals(json, settings.getSettings())
        assertFalse(storage.isAutoBootEnabled)
        assertFalse(storage.isForceRestartEnabled)
        assertFalse(storage.isWatchdogEnabled)

        // Malformed JSON is refused with false.
        assertFalse(settings.saveSettings("{not json"))
    }

    @Test
    fun watchdogReloadsFailedPageOnlyWhileOn() {
        start()
        failMainFrameLoad("offline")
        // After one interval, the check sees the visible panel, reloads once and hides the panel.
        idleFor(MainActivity.WATCHDOG_INTERVAL_MS)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(View.GONE, retryPanel.visibility)

        assertTrue(settings.setWatchdogEnabled(false))
        assertFalse(settings.isWatchdogEnabled())
        failMainFrameLoad("offline")
        // With the watchdog off, three intervals pass without a reload.
        idleFor(3 * MainActivity.WATCHDOG_INTERVAL_MS)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Switching it on through saveSettings restarts the check; the panel from the last failure
        // is still up, so one interval gives the second reload.
        assertTrue(settings.saveSettings("""{"watchdogEnabled":true}"""))
        idleFor(MainActivity.WATCHDOG_INTERVAL_MS)
        assertEquals(2, shadowOf(webView).reloadInvocations)

        failMainFrameLoad("offline")
        // onDestroy removes the pending check, so this failure is never retried.
        controller.pause().stop().destroy()
        idleFor(3 * MainActivity.WATCHDOG_INTERVAL_MS)
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun serverUrlIsTrimmedSavedAndLoaded() {
        start()
        webView.loadUrl("https://old.example/m/dashboard")
        // The surrounding spaces and the path are dropped from what is stored, and the current
        // page is loaded again at the same path on the new origin, /m/dashboard.
        assertTrue(settings.setServerUrl(" http://127.0.0.1:8080/m/dashboard/ "))
        assertEquals("http://127.0.0.1:8080", settings.getServerUrl())
        // Runs anything posted to the main looper before the loaded URL is checked.
        idleFor(0)
        assertEquals("http://127.0.0.1:8080/m/dashboard", shadowOf(webView).lastLoadedUrl)

        // The given path /player is ignored, and the current page's path /m/dashboard is kept.
        assertTrue(settings.setServerUrl("http://127.0.0.1:9090/player"))
        idleFor(0)
        assertEquals("http://127.0.0.1:9090/m/dashboard", shadowOf(webView).lastLoadedUrl)

        // An empty URL is accepted and stored as empty.
        assertTrue(settings.setServerUrl(""))
        assertEquals("", settings.getServerUrl())
    }

    @Test
    fun wipeCacheDeletesCachedMedia() {
        start()
        val media = getAllMediaCacheDirs(app).single().apply { mkdirs() }
        File(media, "a.mp4").writeText("video")
        File(media, "b.jpg").writeText("image")
        // Every file in the media folder is removed.
        assertTrue(settings.wipeCache())
        assertEquals(0, media.listFiles()!!.size)
    }

    @Test
    fun storageBridgeDownloadsFindsCountsAndPrunesAssets() {
        val served = folder.newFolder("served")
        File(served, "clip.mp4").writeBytes(ByteArray(5000) { it.toByte() })
        // The stub is closed after the download checks; the rest of the test works on local files
        // only.
        StubBackend(served).use { backend ->
            storage.setServerUrlOverride(backend.url)
            start()
            // The first save starts the download in the background and answers pending at once,
            // hence the wait below.
            val first = JSONObject(bridge.saveAsset("/files/clip.mp4", "abc123"))
            assertTrue(first.getBoolean("pending"))
            waitFor { File(app.filesDir, "abc123.mp4").length() == 5000L }
            // Saving the same id again reports it as cached.
            val second = JSONObject(bridge.saveAsset("/files/clip.mp4", "abc123"))
            assertTrue(second.getBoolean("cached"))
            // An id made of path segments is refused.
            assertFalse(JSONObject(bridge.saveAsset("/files/clip.mp4", "../../escape")).getBoolean("success"))
        }
        assertTrue(JSONObject(bridge.hasAsset("abc123")).getBoolean("exists"))
        // A full URL whose file name is abc123.mp4 resolves to the cached file, even with a query
        // attached.
        assertTrue(bridge.getLocalFileUri("https://cdn.example/abc123.mp4?v=2").startsWith("file:"))
        assertFalse(JSONObject(bridge.hasAsset("missing")).getBoolean("exists"))
        // Ids must match in full: abc is not found, though abc123 is.
        assertFalse(JSONObject(bridge.hasAsset("abc")).getBoolean("exists"))

        // Base64 chunks are appended in order, and true on the second marks the last one, so
        // chunk.mp4 ends up holding abcd.
        assertTrue(bridge.writeBinaryMediaChunk("chunk", Base64.encodeToString("ab".toByteArray(), Base64.DEFAULT), false))
        assertTrue(bridge.writeBinaryMediaChunk("chunk", Base64.encodeToString("cd".toByteArray(), Base64.DEFAULT), true))
        val media = getAllMediaCacheDirs(app).single()
        assertEquals("abcd", File(media, "chunk.mp4").readText())
        assertEquals("abcd", File(Uri.parse(bridge.getLocalFileUri("chunk")).path!!).readText())

        val stats = JSONObject(bridge.getStats())
        assertEquals(2, stats.getInt("itemCount"))
        // Two files: 5000 bytes of clip plus 4 bytes of chunk.
        assertEquals(5004L, stats.getLong("totalBytes"))

        // Prune keeps only the listed ids, so the chunk file is deleted and its URI becomes empty.
        assertTrue(JSONObject(bridge.prune("""["abc123"]""")).getBoolean("success"))
        assertEquals(listOf("abc123.mp4"), media.list()!!.toList())
        assertEquals("", bridge.getLocalFileUri("chunk"))

        // The token is trimmed when saved, and null clears it to an empty string.
        bridge.saveAuthToken(" token-1 ")
        assertEquals("token-1", bridge.getAuthToken())
        bridge.saveAuthToken(null)
        assertEquals("", bridge.getAuthToken())
    }
}
