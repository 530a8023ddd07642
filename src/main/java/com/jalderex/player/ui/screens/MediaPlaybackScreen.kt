/*
 * Shows a playlist of images, videos and YouTube links full screen, moving to the next item on a
 * timer or when a video finishes, and reacting to remote commands. MediaPlaybackScreen gets its
 * items from parsePlaylist, swaps in cached URLs, and holds the current index and the pause and
 * mute state. Each item goes to one of three renderers: YouTubePlayerView shows the link built by
 * getYouTubeEmbedUrl in a WebView, VideoPlayerView runs an ExoPlayer per URL, and images load
 * through Coil. The timer effect and a video's end callback both move the shared index forward,
 * wrapping modulo the playlist size.
 */
package com.jalderex.player.ui.screens

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jalderex.player.data.MediaCache
import com.jalderex.player.network.RemoteCommand
import com.jalderex.player.ui.theme.ElectricBlue
import com.jalderex.player.ui.theme.OnSurface
import com.jalderex.player.ui.theme.OnSurfaceVariant
import com.jalderex.player.ui.theme.PitchBlack
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Matches three YouTube host strings, case-sensitively, so "YouTube.com" written with capitals
 * gives false, as do null and blank input.
 */
fun isYouTubeUrl(url: String?): Boolean {
    return url != null &&
        url.isNotBlank() &&
        (
            url.contains("youtube.com", ignoreCase = false) ||
                url.contains("youtu.be", ignoreCase = false) ||
                url.contains("youtube-nocookie.com", ignoreCase = false)
            )
}

fun extractYouTubeId(url: String?): String? {
    if (url.isNullOrBlank()) return null
    val regex = Regex(""".*(?:youtu.be/|v/|u/\w/|embed/|shorts/|watch\?v=|&v=)([^#&?]*).*""")
    val videoId = regex.find(url)?.groupValues?.getOrNull(1)
    return if (videoId != null && videoId.length == 11) {
        videoId
    } else {
        null
    }
}

/**
 * Blank input gives an empty string, and a URL with no valid id is returned unchanged, so it is
 * loaded as given. Otherwise the embed autoplays without controls, and loop=1 is paired with
 * playlist set to the same id so the single video repeats.
 */
fun getYouTubeEmbedUrl(url: String?, isMuted: Boolean = false): String {
    if (url.isNullOrBlank()) return ""
    val videoId = extractYouTubeId(url)
        ?: return url
    val muteVal = if (isMuted) 1 else 0
    return "https://www.youtube-nocookie.com/embed/$videoId?autoplay=1&mute=$muteVal&controls=0&loop=1&playlist=$videoId&playsinline=1&rel=0&showinfo=0&modestbranding=1"
}

/**
 * Renders the item at the current index, or a standby screen when there is none, under remote
 * play, pause, reload and mute control.
 */
@Composable
fun MediaPlaybackScreen(
    screenName: String,
    playlistJson: String?,
    lastCommand: RemoteCommand?,
    mediaCache: MediaCache? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // This is not keyed on the playlist, so the index survives playlist updates and is reduced
    // modulo the new size below.
    val currentIndex = remember { mutableIntStateOf(0) }
    
    // Parse ordered playlist of media items from JSON string (or fallback demo if null or empty)
    val items = remember(playlistJson) {
        // Rebuilt only when the JSON string changes. Each URL becomes the cache's answer, or stays
        // as the original when there is no cache or it returns null.
        parsePlaylist(playlistJson).map { item ->
            item.copy(url = mediaCache?.localOrRemote(item.url) ?: item.url)
        }
    }

    // Master playback state (pause/resume controlled by HQ)
    var isPaused by remember { mutableStateOf(false) }
    // Mute drives both the ExoPlayer volume and the YouTube embed URL, so changing it reloads a
    // showing YouTube page.
    var isMuted by remember { mutableStateOf(false) }
    
    // Respond to commands from HQ backend
    LaunchedEffect(lastCommand) {
        // Keyed on the command value, so the same command arriving twice in a row does not run
        // again. RELOAD rewinds to the first item and resumes playback.
        when (lastCommand) {
            RemoteCommand.PLAY -> isPaused = false
            RemoteCommand.PAUSE -> isPaused = true
            RemoteCommand.RELOAD -> {
                currentIndex.intValue = 0
                isPaused = false
            }
            RemoteCommand.TOGGLE_AUDIO -> isMuted = !isMuted
            RemoteCommand.MUTE -> isMuted = true
            RemoteCommand.UNMUTE -> isMuted = false
            else -> Unit
        }
    }

    // The modulo keeps the index in range after the playlist shrinks. For example, index 4 with 3
    // items shows item 1, and an empty list gives 0, so item becomes null.
    val safeIndex = if (items.isNotEmpty()) currentIndex.intValue % items.size else 0
    val item = items.getOrNull(safeIndex)

    // Timer/tracking effect to transition between images or videos unless paused;
    // videos without a duration advance only when playback ends. It restarts when the playlist's
    // items change, so the item shown counts its own duration from the update.
    LaunchedEffect(safeIndex, isPaused, items) {
        // Pausing cancels the pending delay. On resume the effect restarts, so the item waits its
        // full duration again.
        if (item == null || isPaused) return@LaunchedEffect
        val youtube = item.type == "youtube" || item.type == "YOUTUBE" || isYouTubeUrl(item.url)
        // Local videos without a positive duration have no timer and move on only through onEnded.
        if (item.type == "video" && !youtube && item.durationSeconds <= 0) return@LaunchedEffect

        // A positive duration wins; otherwise YouTube gets 30 s and anything else 10 s. For
        // example, a duration of 3 gives 3000 ms, which the 5000 ms floor below raises.
        val delayMillis = (
            if (item.durationSeconds > 0) {
                item.durationSeconds
            } else if (youtube) {
                30
            } else {
                10
            }
            ) * 1000L

        // Never advance sooner than 5 seconds
        delay(maxOf(delayMillis, 5000L))
        if (items.isNotEmpty()) {
            // Wraps after the last item. For example, with 3 items, index 2 goes to 0.
            currentIndex.intValue = (safeIndex + 1) % items.size
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PitchBlack),
        contentAlignment = Alignment.TopStart,
    ) {
        if (item != null) {
            // The fade is keyed on item id, so consecutive items with the same id do not fade.
            // When ids repeat, the first item with that id is the one drawn.
            Crossfade(
                targetState = item.id,
                animationSpec = tween(durationMillis = 800),
                label = "MediaCrossfade",
            ) { itemId ->
                val renderedItem = items.firstOrNull { it.id == itemId } ?: item
                val youtube = renderedItem.type == "youtube" || renderedItem.type == "YOUTUBE" || isYouTubeUrl(renderedItem.url)
                if (youtube) {
                    YouTubePlayerView(
                        url = renderedItem.url,
                        isMuted = isMuted,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else if (renderedItem.type == "video") {
                    // A video loops only as the sole item. onEnded advances from the safeIndex of
                    // the composition that created the callback.
                    VideoPlayerView(
                        videoUrl = renderedItem.url,
                        isPaused = isPaused,
                        isMuted = isMuted,
                        loop = items.size == 1,
                        onEnded = {
                            if (items.isNotEmpty()) {
                                currentIndex.intValue = (safeIndex + 1) % items.size
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Coil fades the image in once it loads, on top of the 800 ms item crossfade.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(renderedItem.url)
                        .crossfade(true)
                        .build()
                    // Crop fills the screen and trims whichever edges overflow the aspect ratio.
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = renderedItem.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        } else {
            // Standby/Loading screen while no playlist items are available
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(color = ElectricBlue)
                    Text(
                        text = "Lumen Board Player Ready",
                        color = OnSurface,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        text = "Waiting for playlist content...",
                        color = OnSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Plays one URL without controls and mirrors the pause, mute and loop flags onto the player. It
 * calls onEnded when playback reaches the end.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerView(
    videoUrl: String,
    isPaused: Boolean,
    isMuted: Boolean = false,
    loop: Boolean = false,
    onEnded: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A new URL builds a new player, and the DisposableEffect keyed on the same URL releases the
    // old one.
    val exoPlayer = remember(videoUrl) {
        // Decoder fallback lets playback try another decoder when the first one fails to start,
        // and extension renderers are preferred over platform ones.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        // Buffering is judged by time rather than bytes, so the duration limits decide when
        // loading stops.
        val loadControl = DefaultLoadControl.Builder()
            // min 25s, max 60s, 2s before playback starts, 4s after a rebuffer
            .setBufferDurationsMs(25000, 60000, 2000, 4000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setTargetBufferBytes(-2)
            .build()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // Passing true with the audio attributes makes the player manage audio focus itself.
        ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .build()
            .apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            // Repeat stays off unless the video is the playlist's only item (see below). A looping
            // player never reaches STATE_ENDED, so a video without a duration would never advance.
            repeatMode = Player.REPEAT_MODE_OFF
            volume = if (isMuted) 0f else 1f
            // The initial state comes from the current flags, and prepare() starts loading
            // immediately, so playback begins as soon as enough is buffered.
            playWhenReady = !isPaused
            prepare()
        }
    }

    // Handle Mute toggles
    LaunchedEffect(isMuted) {
        // Also runs on first composition, repeating the volume set at build time, and then follows
        // every mute change.
        exoPlayer.volume = if (isMuted) 0f else 1f
    }

    // The playlist's only video repeats, as advancing to it again would not restart it
    LaunchedEffect(loop) {
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    // Control Pause / Play
    LaunchedEffect(isPaused) {
        // Also runs once at start, calling play() or pause() to match the flag set at build time.
        if (isPaused) {
            exoPlayer.pause()
        } else {
            exoPlayer.play()
        }
    }

    // Listen for video completion; the player is released when it leaves the screen
    DisposableEffect(videoUrl) {
        // This effect is keyed only on videoUrl, so the listener keeps the onEnded passed when
        // this URL was first shown. Under REPEAT_MODE_ONE the player never reaches STATE_ENDED, so
        // it never fires.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    onEnded()
                }
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            // Release happens both when the URL changes and when the view leaves composition. The
            // released instance is not reused, because remember builds a new player for a new URL.
            exoPlayer.release()
        }
    }

    // The factory runs once per view. update reattaches the player, so a new ExoPlayer created for
    // a changed URL reaches the existing PlayerView.
    AndroidView(
        factory = {
            PlayerView(it).apply {
                player = exoPlayer
                useController = false // Hide standard controls completely in signage mode
                keepScreenOn = true
                // Zoom fills the frame and crops the video instead of letterboxing it.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        },
        modifier = modifier,
        update = { 
            it.player = exoPlayer 
        },
    )
}

/**
 * Shows a YouTube link as an autoplaying embed in a WebView, whose URL is rebuilt from the link
 * and the mute flag.
 */
@Composable
fun YouTubePlayerView(
    url: String,
    isMuted: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on mute as well, so toggling mute produces a new URL, which update loads, restarting
    // the video.
    val embedUrl = remember(url, isMuted) { getYouTubeEmbedUrl(url, isMuted) }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The embed player needs JavaScript and DOM storage. Dropping the user-gesture
                // requirement lets autoplay start with no touch.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                
                webChromeClient = WebChromeClient()
                // Setting a WebViewClient keeps page navigation inside this WebView instead of
                // handing it to a browser.
                webViewClient = WebViewClient()
                
                loadUrl(embedUrl)
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() },
        update = { webView ->
            if (webView.url != embedUrl) {
                // Comparing against the current URL stops every recomposition from reloading the
                // page.
                webView.loadUrl(embedUrl)
            }
        },
    )
}

/**
 * Accepts a top-level JSON array or an object holding an "items" array. Any parse failure or empty
 * result gives the demo list, so the result is never empty.
 */
internal fun parsePlaylist(jsonStr: String?): List<PlaylistItem> {
    // Null or empty input gives two demo images of 10 seconds each.
    if (jsonStr.isNullOrEmpty()) {
        // Return default demo displays if no HQ config yet
        return listOf(
            PlaylistItem(
                id = "demo-1",
                type = "image",
                url = "https://images.unsplash.com/photo-1542744094-3a31727220c3?auto=format&fit=crop&w=1920&q=80",
                durationSeconds = 10,
                title = "Welcome to Lumen Board",
            ),
            PlaylistItem(
                id = "demo-2",
                type = "image",
                url = "https://images.unsplash.com/photo-1504384308090-c894fdcc538d?auto=format&fit=crop&w=1920&q=80",
                durationSeconds = 10,
                title = "Live Digital Signage Network",
            ),
        )
    }

    val itemsList = mutableListOf<PlaylistItem>()
    val jsonArray = try {
        JSONArray(jsonStr)
    } catch (e: Exception) {
        // If it fails, check if it's inside a "items" key
        try {
            val obj = JSONObject(jsonStr)
            // An object without "items" gives an empty array, which then falls through to the demo
            // list at the empty check.
            if (obj.has("items")) obj.getJSONArray("items") else JSONArray()
        } catch (e2: Exception) {
            // Called with null, the recursion returns the demo list directly, so it stops after
            // one step.
            return parsePlaylist(null)
        }
    }

    try {
        for (i in 0 until jsonArray.length()) {
            // getJSONObject throws when an element is not an object. The catch below then replaces
            // the whole playlist with the demo list, instead of skipping that one element.
            val obj = jsonArray.getJSONObject(i)
            val url = obj.optString("url", "")
            // Entries without a URL are dropped, and the remaining entries keep their order.
            if (url.isEmpty()) continue
            
            // A missing id gets a new random UUID on every parse, so such items change identity
            // each time the JSON is reparsed. Types are lowercased, and missing fields default to
            // image, 10 seconds and a generic title.
            itemsList.add(
                PlaylistItem(
                    id = obj.optString("id", UUID.randomUUID().toString()),
                    type = obj.optString("type", "image").lowercase(),
                    url = url,
                    durationSeconds = obj.optInt("duration", 10),
                    title = obj.optString("title", "Display Loop")
                )
            )
        }
        // An array whose entries all lack URLs also falls back to the demo list.
        if (itemsList.isEmpty()) {
            return parsePlaylist(null)
        }
    } catch (e: Exception) {
        return parsePlaylist(null)
    }
    return itemsList
}
