/*
 * Robolectric and Compose tests that host PlayerApp in a plain ComponentActivity wired to a
 * StubBackend. They check pairing, heartbeats, socket events, remote commands, media caching and
 * item timers. startPlayer mirrors MainActivity's native path with a fixed 1920x1080 resolution;
 * startPaired then pairs through the backend's /pair endpoint and waits for playback. Network
 * effects are polled with waitFor, while item timers are driven by advancing the Compose main
 * clock, so results do not depend on real time.
 */
package com.jalderex.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import coil.request.ImageResult
import com.jalderex.player.data.ScreenStorage
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.viewmodel.PlayerUiState
import com.jalderex.player.viewmodel.PlayerViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NativePlayerTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = ScreenStorage(app)
    private lateinit var backend: StubBackend
    private var controller: ActivityController<ComponentActivity>? = null
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: PlayerViewModel

    @Before
    fun startBackend() {
        // The backend serves two small files, a 300-byte image and a 700-byte video, so the cached
        // video's size can be checked exactly.
        val served = folder.newFolder("served")
        File(served, "lobby.png").writeBytes(ByteArray(300) { it.toByte() })
        File(served, "clip.mp4").writeBytes(ByteArray(700) { it.toByte() })
        backend = StubBackend(served)
        // The stored override makes the player use the stub, even though initPlayer is given the
        // build's default URL; the pairing test checks this through pairUrl.
        storage.setServerUrlOverride(backend.url)
        // Images never finish loading here: Coil's crossfade counts time on SystemClock, which
        // Robolectric holds still, so a finished image would keep Compose from going idle.
        Coil.setImageLoader(ImageLoader.Builder(app).components {
            add(object : Interceptor {
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult = awaitCancellation()
            })
        }.build())
    }

    @After
    fun stop() {
        // Ends any running activity, then the stub backend.
        controller?.pause()?.stop()?.destroy()
        backend.close()
    }

    /** Starts the native player as MainActivity does in that mode, ending the one before. */
    private fun startPlayer() {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller!!.get()
        // A factory of this test's application: the default one keeps the first test's application.
        viewModel = ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(app))[PlayerViewModel::class.java]
        // This resolution reaches the backend's screen metadata and is checked in the first test.
        viewModel.initPlayer("1920x1080", BuildConfig.DEFAULT_BACKEND_URL)
        activity.setContent { PlayerApp(viewModel) }
    }

    /**
     * Null whenever the state is not Pairing, which lets waitFor poll until a code exists.
     */
    private fun pairing() = viewModel.uiState.value as? PlayerUiState.Pairing

    private fun awaitPlaylist(text: String) =
        waitFor { (viewModel.uiState.value as? PlayerUiState.ActivePlayback)?.playlistJson?.contains(text) == true }

    private fun emit(event: String, data: JSONObject) = backend.emit(viewModel.deviceId, event, data)

    /**
     * Builds an item whose URL points at a file the stub serves; id and title are both the given
     * title, and tests find shown images by that title as their content description.
     */
    private fun item(title: String, type: String = "image", file: String = "lobby.png", duration: Int = 10) =
        JSONObject().put("id", title).put("type", type).put("url", "${backend.url}/files/$file").put("title", title)
            .put("duration", duration)

    /**
     * A depth-first search of the window's views that returns the first one of the class; it is
     * used to reach the PlayerView and WebView hosted inside Compose.
     */
    private fun <T : View> findView(type: Class<T>, view: View = activity.window.decorView): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(type, view.getChildAt(it)) }
        else -> null
    }

    /**
     * Wraps the items in an object under the key items.
     */
    private fun playlist(vararg items: JSONObject) = JSONObject().put("items", JSONArray(items.toList()))

    private fun startPaired(playlist: Any = playlist(item("Lobby"))) {
        startPlayer()
        waitFor { pairing() != null }
        // Pairs with the code now on screen, names the screen Hall and sends the given playlist.
        backend.post("/pair", JSONObject().put("code", pairing()!!.pairingCode).put("name", "Hall").put("playlist", playlist))
        waitFor { viewModel.uiState.value is PlayerUiState.ActivePlayback }
    }

    @Test
    fun connectsRegistersAndSendsHeartbeats() {
        startPlayer()
        // Waits until the player is connected and has joined exactly one room.
        waitFor { viewModel.isConnected.value && backend.screen(viewModel.deviceId)?.getJSONArray("rooms")?.length() == 1 }
        val screen = backend.screen(viewModel.deviceId)!!
        assertEquals("1920x1080", screen.getJSONObject("metadata").getString("resolution"))
        compose.onNodeWithText("Connected").assertExists()
        compose.onNodeWithText("Device ID: ${viewModel.deviceId}").assertExists()

        waitFor { pairing() != null }
        // Two seconds of main-looper time let the first heartbeat go out; it reports PAIRING while
        // a code is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { backend.screen(viewModel.deviceId)!!.getInt("heartbeats") >= 1 }
        assertEquals("PAIRING", backend.screen(viewModel.deviceId)!!.getJSONObject("lastHeartbeat").getString("state"))

        // Closing the stub drops the connection, and the HUD then shows Disconnected.
        backend.close()
        waitFor { !viewModel.isConnected.value }
        compose.onNodeWithText("Disconnected").assertExists()
    }

    @Test
    fun pairingScreenShowsCodeQrAndRefreshes() {
        startPlayer()
        waitFor { pairing() != null }
        val first = pairing()!!
        compose.onNodeWithText(first.pairingCode).assertExists()
        compose.onNodeWithContentDescription("QR code: ${first.pairUrl}").assertExists()
        // The QR code encodes a pairing URL on the backend the player uses.
        assertTrue(first.pairUrl.startsWith(backend.url))

        // The refreshed code must differ from the first one.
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

        // With the backend closed, the new activity still shows the stored screen and playlist.
        // This is checked with no waiting, so both must come from storage when initPlayer runs.
        backend.close()
        startPlayer()
        assertEquals("Hall", (viewModel.uiState.value as PlayerUiState.ActivePlayback).screenName)
        compose.onNodeWithContentDescription("Lobby").assertExists()
    }
    @Test
    fun playlistUpdatesOfEveryEventAreShownStoredAndPlayedFromCache() {
        startPaired(playlist(item("Lobby"), item("Clip", "video", "clip.mp4")))
        // Each of these event names carries a playlist update; each update is stored and shown
        // before the next one is sent.
        val events = listOf(
            "DEPLOY_PLAYLIST_UPDATE", "deploy_playlist_update", "SYNC_PLAYLIST", "PLAYLIST_UPDATED", "CONTENT_UPDATED",
            "PLAYLIST_PUSHED", "MEDIA_SYNC", "PUSH_CONTENT", "PUSH_PLAYLIST", "FORCE_CAMPAIGN_BROADCAST",
            "CAMPAIGN_DEPLOYED", "DISPATCH_CONTENT",
        )
        for (event in events) {
            emit(event, JSONObject().put("playlist", playlist(item(event))))
            awaitPlaylist(event)
            assertTrue(storage.getPlaylistJson()!!.contains(event))
            compose.onNodeWithContentDescription(event).assertExists()
        }
        // The playlist may also come under activePlaylist instead of playlist.
        emit("SYNC_PLAYLIST", JSONObject().put("activePlaylist", playlist(item("Active"))))
        awaitPlaylist("Active")

        val clipUrl = "${backend.url}/files/clip.mp4"
        // Waits for the prefetch to store the video, so the next update plays it from a file.
        waitFor { viewModel.mediaCache.localOrRemote(clipUrl).startsWith("file:") }
        emit("PUSH_PLAYLIST", JSONObject().put("playlist", playlist(item("Clip", "video", "clip.mp4"))))
        awaitPlaylist("Clip")
        compose.waitForIdle()
        // The URI handed to the player must be the cached file: it equals localOrRemote and the
        // file is 700 bytes long.
        val uri = findView(PlayerView::class.java)!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals(viewModel.mediaCache.localOrRemote(clipUrl), uri)
        assertEquals(700L, File(java.net.URI(uri)).length())
    }

    @Test
    fun remoteCommandsMutePauseAndReloadPlayback() {
        startPaired(playlist(item("Tube", "youtube", "watch?v=dQw4w9WgXcQ", 30), item("Lobby")))
        // The YouTube item is shown in a WebView whose URL carries mute=0 or mute=1.
        val youtube = { compose.waitForIdle(); shadowOf(findView(WebView::class.java)!!).lastLoadedUrl }
        fun command(event: String, key: String, action: String, expected: RemoteCommand) {
            emit(event, JSONObject().put(key, action))
            waitFor { viewModel.lastRemoteCommand.value == expected }
            compose.waitForIdle()
        }
        assertTrue(youtube().contains("mute=0"))
        command("EXECUTE_COMMAND", "action", "mute", RemoteCommand.MUTE)
        assertTrue(youtube().contains("mute=1"))
        // Commands arrive under several event names, with the action under action or command, in
        // any letter case.
        command("REMOTE_COMMAND", "command", "UNMUTE", RemoteCommand.UNMUTE)
        assertTrue(youtube().contains("mute=0"))
        // Toggle flips the current unmuted state to muted.
        command("DEVICE_COMMAND", "action", "toggle_audio", RemoteCommand.TOGGLE_AUDIO)
        assertTrue(youtube().contains("mute=1"))

        // stop maps to PAUSE: 60 s pass, twice the 30 s item, and playback still does not move on
        // to Lobby.
        command("COMMAND", "action", "stop", RemoteCommand.PAUSE)
        compose.mainClock.advanceTimeBy(60_000)
        compose.onNodeWithContentDescription("Lobby").assertDoesNotExist()
        command("COMMAND", "action", "resume", RemoteCommand.PLAY)
        // resume maps to PLAY: 31 s later, the 30 s item has given way to Lobby.
        compose.mainClock.advanceTimeBy(31_000)
        compose.onNodeWithContentDescription("Lobby").assertExists()
        // refresh maps to RELOAD, and playback starts over at the first item.
        command("COMMAND", "action", "refresh", RemoteCommand.RELOAD)
        compose.onNodeWithContentDescription("Lobby").assertDoesNotExist()
    }

    @Test
    fun screenUpdatesStoreOnlyTheSettingsGiven() {
        startPaired()
        val hardware = JSONObject().put("autoRestartOnBoot", false).put("launchDelaySeconds", 15).put("forceRestartOnClose", false)
        // Settings may come nested under screen or at the top level.
        emit("SCREEN_UPDATED", JSONObject().put("screen", JSONObject().put("hardwareSettings", hardware)))
        waitFor { !storage.isForceRestartEnabled }
        assertFalse(storage.isAutoBootEnabled)
        assertEquals(15, storage.launchDelaySeconds)

        // Only autoRestartOnBoot is given, so the delay and the restart flag keep their earlier
        // values.
        emit("SCREEN_UPDATED", JSONObject().put("hardwareSettings", JSONObject().put("autoRestartOnBoot", true)))
        waitFor { storage.isAutoBootEnabled }
        assertEquals(15, storage.launchDelaySeconds)
        assertFalse(storage.isForceRestartEnabled)
    }

    @Test
    fun unpairingClearsStorageAndShowsNewCode() {
        startPaired()
        emit("SCREEN_UNPAIRED", JSONObject())
        waitFor { pairing() != null }
        assertFalse(storage.isPaired())
        assertEquals(null, storage.getPlaylistJson())
        compose.onNodeWithText(pairing()!!.pairingCode).assertExists()
        // The code on screen is the one the backend holds for this device.
        assertEquals(pairing()!!.pairingCode, backend.screen(viewModel.deviceId)!!.getString("pairingCode"))
    }

    @Test
    fun errorShowsWhileUnpairedAndIsIgnoredOncePaired() {
        startPlayer()
        waitFor { pairing() != null }
        // While unpaired, an ERROR event replaces the pairing screen with its message.
        emit("ERROR", JSONObject().put("message", "Screen limit reached"))
        waitFor { viewModel.uiState.value is PlayerUiState.Error }
        compose.onNodeWithText("Screen limit reached").assertExists()

        // Pairing with no name and no playlist shows the built-in demo item.
        backend.post("/pair", JSONObject().put("code", backend.screen(viewModel.deviceId)!!.getString("pairingCode")))
        waitFor { viewModel.uiState.value is PlayerUiState.ActivePlayback }
        compose.onNodeWithContentDescription("Welcome to Lumen Board").assertExists()
        emit("ERROR", JSONObject().put("message", "Late error"))
        // Once the later PAUSE has been handled, the ERROR sent before it has had its turn, and
        // playback is still shown.
        emit("COMMAND", JSONObject().put("action", "pause"))
        waitFor { viewModel.lastRemoteCommand.value == RemoteCommand.PAUSE }
        assertTrue(viewModel.uiState.value is PlayerUiState.ActivePlayback)
    }

    @Test
    fun badPlaylistFallsBackToDemoList() {
        startPaired(playlist(item("Short", duration = 3)))
        compose.onNodeWithContentDescription("Short").assertExists()
        // A playlist that is not JSON is still stored as sent, but playback falls back to the
        // built-in demo list.
        emit("PUSH_PLAYLIST", JSONObject().put("playlist", "[not json"))
        awaitPlaylist("[not json")
        compose.onNodeWithContentDescription("Welcome to Lumen Board").assertExists()
    }

    @Test
    fun itemsAdvanceOnTimersWithFiveSecondFloorButVideosWithoutDurationDoNot() {
        // A 3 s image is held for the 5 s floor, still shown at 4 s and gone by 6 s; the video
        // after it has duration 0, so no timer moves it on.
        startPaired(playlist(item("Short", duration = 3), item("Clip", "video", "clip.mp4", 0)))
        compose.onNodeWithContentDescription("Short").assertExists()
        compose.mainClock.advanceTimeBy(4_000)
        compose.onNodeWithContentDescription("Short").assertExists()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithContentDescription("Short").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(60_000)
        // In a list of more than one item, the video plays once.
        assertEquals(Player.REPEAT_MODE_OFF, findView(PlayerView::class.java)!!.player!!.repeatMode)

        emit("PUSH_PLAYLIST", JSONObject().put("playlist", playlist(item("Clip", "video", "clip.mp4", 0).put("title", "Only clip"))))
        awaitPlaylist("Only clip")
        compose.waitForIdle()
        // A lone video repeats itself.
        assertEquals(Player.REPEAT_MODE_ONE, findView(PlayerView::class.java)!!.player!!.repeatMode)

        emit("PUSH_PLAYLIST", JSONObject().put("playlist", playlist(item("Lobby"))))
        awaitPlaylist("Lobby")
        compose.mainClock.advanceTimeBy(1_000)
        // Each ExoPlayer logs Init and Release, so equal counts after the video leaves show that
        // every player created was released.
        val players = ShadowLog.getLogsForTag("ExoPlayerImpl").map { it.msg.substringBefore(" ") }
        assertTrue("Init" in players)
        assertEquals(players.count { it == "Init" }, players.count { it == "Release" })
    }

    @Test
    fun updateThatKeepsTheIndexRestartsTheTimerOnTheNewItem() {
        startPaired(playlist(item("Long", duration = 30)))
        // 10 s into a 30 s item, the update keeps index 0, which is now Slide A with 6 s.
        compose.mainClock.advanceTimeBy(10_000)
        emit("PUSH_PLAYLIST", JSONObject().put("playlist", playlist(item("Slide A", duration = 6), item("Slide B"))))
        awaitPlaylist("Slide B")
        compose.onNodeWithContentDescription("Slide A").assertExists()
        // Slide A's timer starts at the update, so it is still shown at 5 s and Slide B is shown
        // at 7 s. Counted from the old item's start, 10 s would already be past 6 s, and Slide A
        // would be skipped.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithContentDescription("Slide A").assertExists()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithContentDescription("Slide B").assertExists()
    }
}
