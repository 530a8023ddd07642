/*
 * Downloads playlist media into files named by the SHA-256 of each URL, and for each URL answers
 * with a local file URI once a copy exists. prefetchPlaylist walks the parsed playlist on the IO
 * dispatcher and downloads whatever is missing; localOrRemote is what playback asks for each item.
 * A file counts as cached only when it is non-empty, and downloads reach that name only through a
 * rename, so neither method sees a half-written copy.
 */
package com.jalderex.player.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.jalderex.player.getAllMediaCacheDirs
import com.jalderex.player.ui.screens.isYouTubeUrl
import com.jalderex.player.ui.screens.parsePlaylist
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Offline copies of the playlist's images and videos, kept in the app's media cache folder. */
class MediaCache(private val context: Context) {

    /** Downloads each image and video of the playlist that is not cached yet. */
    suspend fun prefetchPlaylist(playlistJson: String?) = withContext(Dispatchers.IO) {
        if (playlistJson.isNullOrBlank()) return@withContext
        for (item in parsePlaylist(playlistJson)) {
            // YouTube items play from the web and are not stored.
            if (item.type == "youtube" || isYouTubeUrl(item.url)) continue
            val file = fileFor(item.url)
            // Any non-empty file counts as cached; a missing or empty one is fetched again.
            if (file.length() > 0) continue
            try {
                download(item.url, file)
            } catch (e: Exception) {
                Log.w("MediaCache", "Prefetch failed for ${item.url}", e)
            }
        }
    }

    /** The cached file's URI when the media is cached, else the URL itself. */
    fun localOrRemote(url: String): String {
        val file = fileFor(url)
        return if (file.length() > 0) Uri.fromFile(file).toString() else url
    }

    private fun fileFor(url: String): File {
        // 64 hex characters, so every URL maps to a fixed-length, valid file name.
        val name = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val extension = url.substringBefore("?").substringBefore("#").substringAfterLast("/").substringAfterLast(".", "")
        return File(getAllMediaCacheDirs(context).first(), if (extension.isEmpty()) name else "$name.$extension")
    }

    private fun download(url: String, file: File) {
        file.parentFile?.mkdirs()
        val tmpFile = File(file.parentFile, "${file.name}.tmp")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // A non-2xx answer leaves no file, so the next prefetch tries again.
            if (conn.responseCode !in 200..299) {
                Log.w("MediaCache", "Download HTTP ${conn.responseCode} for $url")
                return
            }
            conn.inputStream.use { input -> tmpFile.outputStream().use { input.copyTo(it) } }
            // Renaming from the .tmp sibling makes the whole file appear at once.
            tmpFile.renameTo(file)
        } finally {
            conn.disconnect()
            // Removes a partial copy after a failure; after a successful rename there is nothing
            // left to delete.
            tmpFile.delete()
        }
    }
}
