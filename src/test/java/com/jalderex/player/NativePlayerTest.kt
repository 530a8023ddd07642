package com.jalderex.player

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.viewmodel.PlayerUiState
import com.jalderex.player.viewmodel.PlayerViewModel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = ScreenStorage(app)
    private lateinit var backend: StubBackend
    private lateinit var viewModel: PlayerViewModel

    @Before
    fun startBackend() {
        val served = folder.newFolder("served")
        File(served, "lobby.png").writeBytes(ByteArray(300) { it.toByte() })
        backend = StubBackend(served)
        storage.setServerUrlOverride(backend.url)
    }

    @After
    fun stopBackend() = backend.close()

    private var controller: ActivityController<ComponentActivity>? = null

    /** Starts the native player as MainActivity does in that mode, ending the one before. */
    private fun startPlayer() {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        // A factory of this test's application: the default one keeps the first test's application.
        viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(app))[PlayerViewModel::class.java]
        viewModel.initPlayer("1920x1080", BuildConfig.DEFAULT_BACKEND_URL)
        activity.setContent { PlayerApp(viewModel) }
    }

    private fun pairing() = viewModel.uiState.value as? PlayerUiState.Pairing

    private fun playlist(vararg titles: String) = JSONObject().put("items", JSONArray(titles.map {
        JSONObject().put("id", it).put("type", "image").put("url", "${backend.url}/files/lobby.png").put("title", it)
    }))

    private fun startPaired(playlist: JSONObject = playlist("Lobby")) {
        startPlayer()
        waitFor { pairing() != null }
        backend.post("/pair", JSONObject().put("code", pairing()!!.pairingCode).put("name", "Hall").put("playlist", playlist))
        waitFor { viewModel.uiState.value is PlayerUiState.ActivePlayback }
    }

    @Test
    fun connectsRegistersAndSendsHeartbeats() {
        startPlayer()
        waitFor { viewModel.isConnected.value && backend.screen(viewModel.deviceId)?.getJSONArray("rooms")?.length() == 1 }
        val screen = backend.screen(viewModel.deviceId)!!
        assertEquals("1920x1080", screen.getJSONObject("metadata").getString("resolution"))
        compose.onNodeWithText("Connected").assertExists()
        compose.onNodeWithText("Device ID: ${viewModel.deviceId}").assertExists()

        waitFor { pairing() != null }
        shadowIdleFor(2000)
        waitFor { backend.screen(viewModel.deviceId)!!.getInt("heartbeats") >= 1 }
        assertEquals("PAIRING", backend.screen(viewModel.deviceId)!!.getJSONObject("lastHeartbeat").getString("state"))
    }

    @Test
    fun pairingScreenShowsCodeQrAndRefreshes() {
        startPlayer()
        waitFor { pairing() != null }
        val first = pairing()!!
        compose.onNodeWithText(first.pairingCode).assertExists()
        compose.onNodeWithContentDescription("QR code: ${first.pairUrl}").assertExists()
        assertTrue(first.pairUrl.startsWith(backend.url))

        compose.onNodeWithText("Refresh code").performClick()
        waitFor { pairing()!!.pairingCode != first.pairingCode }
        compose.onNodeWithText(pairing()!!.pairingCode).assertExists()
    }

    @Test
    fun pairingStoresScreenAndShowsPlaylistAtOnceOnNextStart() {
        startPaired()
        compose.onNodeWithContentDescription("Lobby").assertExists()
        assertTrue(storage.isPaired())
        assertEquals("Hall", storage.getScreenName())
        assertTrue(storage.getAuthToken()!!.isNotEmpty())

        backend.close()
        startPlayer()
        assertEquals("Hall", (viewModel.uiState.value as PlayerUiState.ActivePlayback).screenName)
        compose.onNodeWithContentDescription("Lobby").assertExists()
    }
}

private fun shadowIdleFor(millis: Long) =
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
