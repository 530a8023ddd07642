/*
 * Starts one of two players when the activity is created, chosen by a build flag. The WebView path
 * loads the backend's login page (or the stored server override plus /m/login), attaches two
 * JavaScript bridges, and keeps a retry panel in step with main-frame load errors. A
 * self-reposting runnable on the main looper retries a failed page every 30 seconds while the
 * watchdog setting is on. The native path builds a PlayerViewModel with the screen's resolution
 * and hands it to PlayerApp, which picks a screen for each state the view model publishes.
 */
package com.jalderex.player

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.ui.screens.MediaPlaybackScreen
import com.jalderex.player.ui.screens.PairingScreen
import com.jalderex.player.ui.theme.OnSurface
import com.jalderex.player.ui.theme.PitchBlack
import com.jalderex.player.viewmodel.PlayerUiState
import com.jalderex.player.viewmodel.PlayerViewModel

/**
 * The launcher activity. The admin flavor (BuildConfig.USE_WEBVIEW_PLAYER) shows the backend UI in
 * a WebView with the native bridges attached; otherwise the native player runs.
 */
class MainActivity : ComponentActivity() {

    /**
     * Built on first use, once the activity has a context, and read for the server override and
     * the watchdog setting.
     */
    private val storage by lazy { ScreenStorage(this) }
    /**
     * Set only on the WebView path, so on the native path retry, reloadFromBridge and the watchdog
     * check do nothing.
     */
    private var webView: WebView? = null
    private var retryPanel: View? = null

    /**
     * Posts to the main looper, so every check runs on the thread that owns the views.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())

    /** Self-healing check of the watchdog: a page that failed to load is loaded again. */
    private val watchdogCheck = object : Runnable {
        override fun run() {
            // Only a visible retry panel means the last main-frame load failed; a healthy page is
            // left alone.
            if (retryPanel?.visibility == View.VISIBLE) retry()
            // Reposts itself, so one post from updateWatchdog keeps the check running every
            // interval until its callbacks are removed.
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BuildConfig.USE_WEBVIEW_PLAYER) startWebViewPlayer() else startNativePlayer()
    }

    private fun startWebViewPlayer() {
        setContentView(R.layout.activity_player_fallback)
        // The !! calls make a layout without these ids fail here rather than at the first load.
        val webView = findViewById<WebView>(R.id.player_webview)!!
        val retryMessage = findViewById<TextView>(R.id.player_retry_message)!!
        this.webView = webView
        retryPanel = findViewById(R.id.player_retry)
        findViewById<View>(R.id.player_retry_button)!!.setOnClickListener { retry() }

        // The backend page runs script and uses DOM storage, and its media may start without a
        // user gesture.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webViewClient = object : WebViewClient() {
            // A failed page still finishes loading; only a load without an error hides the panel.
            private var loadFailed = false

            // Each new load clears the flag, so an error from an earlier load cannot keep the
            // panel up.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                loadFailed = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // A failed image or script leaves the page usable, so only the main document's
                // errors show the panel.
                if (!request.isForMainFrame) return
                loadFailed = true
                // The panel shows the WebView's own error text, such as
                // net::ERR_CONNECTION_REFUSED.
                retryMessage.text = error.description
                retryPanel?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (!loadFailed) retryPanel?.visibility = View.GONE
            }
        }
        // The names are the JavaScript globals the page calls; the settings bridge gets both the
        // activity and the WebView, the storage bridge only the activity.
        webView.addJavascriptInterface(NativeSettingsBridge(this, webView), "NativeSettings")
        webView.addJavascriptInterface(NativeStorageBridge(this), "NativeStorage")

        webView.loadUrl(storage.getServerUrlOverride()?.let { "$it/m/login" } ?: BuildConfig.DEFAULT_ADMIN_URL)
        // Starts the watchdog if the stored setting is on; the settings bridge can switch it later
        // through updateWatchdog.
        updateWatchdog(storage.isWatchdogEnabled)
    }

    private fun startNativePlayer() {
        // Scoped to this activity's ViewModelStore, so the same view model comes back after a
        // configuration change.
        val viewModel = ViewModelProvider(this)[PlayerViewModel::class.java]
        val metrics = resources.displayMetrics
        // The resolution is sent as width x height in pixels, for example 1920x1080.
        viewModel.initPlayer("${metrics.widthPixels}x${metrics.heightPixels}", BuildConfig.DEFAULT_BACKEND_URL)
        setContent { PlayerApp(viewModel) }
    }

    private fun retry() {
        // Hidden before reloading, so the panel comes back only if the new load also fails.
        retryPanel?.visibility = View.GONE
        webView?.reload()
    }

    /** Starts or stops the watchdog's periodic check. */
    fun updateWatchdog(enabled: Boolean) {
        // Removing first keeps a single chain of checks: calling this twice with true still leaves
        // only one runnable posted.
        watchdogHandler.removeCallbacks(watchdogCheck)
        if (enabled) watchdogHandler.postDelayed(watchdogCheck, WATCHDOG_INTERVAL_MS)
    }

    /** Loads url, a page of a newly set server, in the WebView. */
    fun reloadFromBridge(url: String) {
        // Clears a panel left over from a failed load on the old server before the new page
        // starts.
        retryPanel?.visibility = View.GONE
        webView?.loadUrl(url)
    }

    override fun onDestroy() {
        // Without this, the self-reposting check would outlive the activity and keep a reference
        // to it.
        watchdogHandler.removeCallbacks(watchdogCheck)
        super.onDestroy()
    }

    companion object {
        /**
         * 30 seconds between watchdog checks; it is public so tests can advance the clock by
         * exactly one interval.
         */
        const val WATCHDOG_INTERVAL_MS = 30_000L
    }
}

/** The native player: maps the view model's state to its screen. */
@Composable
fun PlayerApp(viewModel: PlayerViewModel) {
    // Each collectAsState makes PlayerApp recompose whenever its flow emits.
    val uiState by viewModel.uiState.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val lastCommand by viewModel.lastRemoteCommand.collectAsState()
    // The when covers every PlayerUiState subclass; Initializing reuses the pairing screen with an
    // empty code and an empty URL.
    when (val state = uiState) {
        is PlayerUiState.Initializing -> PairingScreen("", "", viewModel.deviceId, isConnected, viewModel::refreshCode)
        is PlayerUiState.Pairing ->
            PairingScreen(state.pairingCode, state.pairUrl, viewModel.deviceId, isConnected, viewModel::refreshCode)
        is PlayerUiState.ActivePlayback ->
            MediaPlaybackScreen(state.screenName, state.playlistJson, lastCommand, viewModel.mediaCache)
        is PlayerUiState.Error ->
            Box(Modifier.fillMaxSize().background(PitchBlack), contentAlignment = Alignment.Center) {
                Text(state.message, color = OnSurface, style = MaterialTheme.typography.headlineMedium)
            }
    }
}
