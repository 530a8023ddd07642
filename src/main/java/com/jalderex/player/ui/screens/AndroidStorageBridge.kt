/*
 * Exposes an on-device media cache to page script in a WebView, with calls for cache totals, local
 * lookups, background downloads and deletion of files no longer listed as active. Lookups search
 * the app files directory, the cache directory and one or two "media_cache" folders, trying exact
 * names before looser prefix matches. saveAsset calls getLocalFileUri first and only queues a
 * download when nothing is found; the download writes a temp file and then renames it to
 * "<hash><ext>". A set of in-flight hashes is shared by the download worker and prune, so prune
 * leaves running temp files alone. Every public method returns a JSON string and turns exceptions
 * into a failure object instead of throwing into the page.
 */
package com.jalderex.player.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import com.jalderex.player.data.ScreenStorage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Methods marked JavascriptInterface are called from page script, which Android runs on a WebView
 * background thread, not the main thread.
 */
class AndroidStorageBridge(private val context: Context) {
    /**
     * At most two downloads run at once; further saveAsset calls queue behind them.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(2)
    /**
     * Holds the hashes whose download task is running; only presence matters, and putIfAbsent lets
     * the first task for a hash claim it.
     */
    private val downloadingHashes = ConcurrentHashMap<String, Boolean>()

    @JavascriptInterface
    fun getStats(): String {
        return try {
            var totalBytes = 0L
            var itemCount = 0
            // Files with the same name in several cache dirs are counted once
            val seenNames = HashSet<String>()

            // Directories come from getAllCacheDirs, so external storage is counted before
            // internal when both exist.
            getAllCacheDirs().forEach { dir ->
                val items = dir.listFiles()?.toList().orEmpty()

                items.forEach { file ->
                    if (
                        file.isFile &&
                        file.length() > 0L &&
                        !file.name.endsWith(".tmp") &&
                        seenNames.add(file.name)
                    ) {
                        totalBytes += file.length()
                        itemCount += 1
                    }
                }
            }

            // Sizes use powers of 1024: 1,610,612,736 bytes gives "1.50 GB" and 524,288 bytes
            // gives "0.5 MB". String.format uses the default locale, so the decimal separator can
            // be a comma.
            val formattedSize = when {
                totalBytes >= 1024L * 1024L * 1024L -> {
                    String.format("%.2f GB", totalBytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
                }

                totalBytes > 0L -> {
                    String.format("%.1f MB", totalBytes.toDouble() / (1024.0 * 1024.0))
                }

                else -> {
                    "0.0 MB"
                }
            }

            JSONObject().apply {
                put("success", true)
                put("itemCount", itemCount)
                put("totalBytes", totalBytes)
                put("formattedSize", formattedSize)
            }.toString()
        } catch (_: Exception) {
            // The failure object keeps the same keys, set to zero, so the page can read it the
            // same way as a success.
            JSONObject().apply {
                put("success", false)
                put("itemCount", 0)
                put("totalBytes", 0)
                put("formattedSize", "0.0 MB")
            }.toString()
        }
    }

    @JavascriptInterface
    fun hasAsset(hash: String): String {
        return try {
            // Query and fragment are stripped before the path, so "/media/abc.mp4?v=2" becomes
            // "abc.mp4".
            val normalizedInput = hash.substringBefore("?").substringBefore("#")
            val normalizedInputWithoutDirs = normalizedInput.substringAfterLast("/")

            // getLocalFileUri already tries the direct locations and per-directory matches; the
            // broader scan below runs only when it returns "".
            val directUri = getLocalFileUri(hash)

            if (directUri.isNotBlank()) {
                // The URI is turned back into a path only to report a size, which is 0 if the file
                // is gone by then.
                val file = try {
                    File(Uri.parse(directUri).path ?: "")
                } catch (_: Throwable) {
                    null
                }

                JSONObject().apply {
                    put("exists", true)
                    put("uri", directUri)
                    put("size", file?.takeIf { it.exists() }?.length() ?: 0L)
                    put("hash", hash)
                }.toString()
            } else {
                // The first file in listing order that passes the filter wins, and listFiles gives
                // no guaranteed order.
                val matchedFile = getAllCacheDirs()
                    .flatMap { dir -> dir.listFiles()?.toList().orEmpty() }
                    .firstOrNull { file ->
                        if (
                            !file.isFile ||
                            file.length() <= 0L ||
                            file.name.endsWith(".tmp")
                        ) {
                            return@firstOrNull false
                        }

                        val fileName = file.name
                        val fileBase = fileName.substringBefore(".")
                        val inputBase = normalizedInputWithoutDirs.substringBefore(".")

                        // The raw hash is tried as well as the normalized name. The fileBase rule
                        // lets "abc.webm" match an input of "abc.mp4", because both bases are
                        // "abc".
                        when {
                            fileName == "$hash.mp4" -> true
                            fileName == hash -> true
                            fileName.startsWith("$hash.") -> true
                            fileName == normalizedInputWithoutDirs -> true
                            fileName == "$normalizedInputWithoutDirs.mp4" -> true
                            fileBase == inputBase -> true

                            // For inputs of at least 8 characters, a file matches on the first 16
                            // characters plus a dot, so a 64-character hash matches a file named
                            // by its first 16.
                            hash.length >= 8 &&
                                fileName.startsWith("${hash.take(16)}.") -> true

                            normalizedInputWithoutDirs.length >= 8 &&
                                fileName.startsWith("${normalizedInputWithoutDirs.take(16)}.") -> true

                            else -> false
                        }
                    }

                if (matchedFile != null) {
                    JSONObject().apply {
                        put("exists", true)
                        put("uri", Uri.fromFile(matchedFile).toString())
                        put("size", matchedFile.length())
                        put("hash", hash)
                    }.toString()
                } else {
                    // The not-found result carries only "exists", with no uri, size or hash.
                    JSONObject().apply {
                        put("exists", false)
                    }.toString()
                }
            }
        } catch (_: Exception) {
            JSONObject().apply {
                put("exists", false)
            }.toString()
        }
    }

    /**
     * The external app folder is preferred. The internal folder is used when external storage is
     * unavailable or its folder cannot be created, and the result of its own mkdirs is ignored.
     */
    private fun getPrimaryCacheDir(): File {
        val externalDir = context.getExternalFilesDir("media_cache")

        if (externalDir != null) {
            if (externalDir.exists() || externalDir.mkdirs()) {
                return externalDir
            }
        }

        val internalDir = File(context.filesDir, "media_cache")

        if (!internalDir.exists()) {
            internalDir.mkdirs()
        }

        return internalDir
    }

    /**
     * Only folders that already exist are listed, external first. When neither exists, the primary
     * folder is created, so the list is never empty.
     */
    private fun getAllCacheDirs(): List<File> {
        val dirs = mutableListOf<File>()

        val externalDir = context.getExternalFilesDir("media_cache")
        if (externalDir != null && externalDir.exists()) {
            dirs.add(externalDir)
        }

        val internalDir = File(context.filesDir, "media_cache")
        if (internalDir.exists()) {
            dirs.add(internalDir)
        }

        if (dirs.isEmpty()) {
            dirs.add(getPrimaryCacheDir())
        }

        return dirs
    }

    @JavascriptInterface
    fun getLocalFileUri(assetHash: String): String {
        try {
            // For "videos/abc.def.mp4?x", withoutDirs is "abc.def.mp4" and withoutExt is "abc",
            // because the cut is at the first dot.
            val assetHashWithoutQuery = assetHash
                .substringBefore("?")
                .substringBefore("#")

            val assetHashWithoutDirs = assetHashWithoutQuery.substringAfterLast("/")
            val assetHashWithoutExt = assetHashWithoutDirs.substringBefore(".")

            // The files and cache directories are checked before any media_cache folder. The files
            // directory holds the internal copy that saveAsset writes.
            val directCandidates = listOf(
                File(context.filesDir, "$assetHashWithoutExt.mp4"),
                File(context.filesDir, "$assetHashWithoutDirs.mp4"),
                File(context.filesDir, assetHashWithoutDirs),
                File(context.filesDir, assetHashWithoutExt),
                File(context.cacheDir, "$assetHashWithoutExt.mp4"),
                File(context.cacheDir, assetHashWithoutDirs)
            )

            for (file in directCandidates) {
                // Empty and .tmp files are skipped, so a download still in progress is never
                // reported as present.
                if (file.exists() && file.length() > 0L && !file.name.endsWith(".tmp")) {
                    return Uri.fromFile(file).toString()
                }
            }

            // Each folder is tried with exact names first, and only then with the looser scan.
            for (dir in getAllCacheDirs()) {
                val dirCandidates = listOf(
                    File(dir, "$assetHashWithoutExt.mp4"),
                    File(dir, assetHashWithoutExt),
                    File(dir, assetHashWithoutDirs),
                    File(dir, "$assetHashWithoutDirs.mp4")
                )

                for (file in dirCandidates) {
                    if (file.exists() && file.length() > 0L && !file.name.endsWith(".tmp")) {
                        return Uri.fromFile(file).toString()
                    }
                }

                // Fall back to a loose name match within the directory
                val fuzzyMatch = dir.listFiles()?.firstOrNull { file ->
                    if (!file.isFile || file.length() <= 0L || file.name.endsWith(".tmp")) {
                        return@firstOrNull false
                    }

                    val fileName = file.name
                    val fileBase = fileName.substringBefore(".")

                    fileName == "$assetHashWithoutExt.mp4" ||
                        fileName == assetHashWithoutExt ||
                        fileName.startsWith("$assetHashWithoutExt.") ||
                        fileName == assetHashWithoutDirs ||
                        fileBase == assetHashWithoutExt ||
                        (
                            assetHashWithoutExt.length >= 8 &&
                                fileName.startsWith("${assetHashWithoutExt.take(16)}.")
                            )
                }

                if (fuzzyMatch != null) {
                    return Uri.fromFile(fuzzyMatch).toString()
                }
            }
        } catch (_: Throwable) {
        }

        // An empty string means not found; callers test it with isNotBlank.
        return ""
    }

    @JavascriptInterface
    fun saveAsset(urlStr: String, hash: String): String {
        return try {
            // The local name comes from the last path segment of the URL, with query and fragment
            // removed.
            val originalFileName = urlStr
                .substringBefore("?")
                .substringBefore("#")
                .substringAfterLast("/")

            // The extension is taken after the last dot, so "clip.final.webm" gives ".webm"; a
            // name without a dot gets ".mp4".
            val ext = if (originalFileName.contains(".")) {
                ".${originalFileName.substringAfterLast(".")}"
            } else {
                ".mp4"
            }

            val cacheDir = getPrimaryCacheDir()

            val targetFile = File(cacheDir, "$hash$ext")
            val internalCopy = File(context.filesDir, "$hash$ext")

            // If the hash contains separators or ".." and resolves outside either folder, require
            // throws. The catch below then returns success false with "Invalid asset hash".
            require(
                isDirectChild(cacheDir, targetFile) &&
                    isDirectChild(context.filesDir, internalCopy)
            ) { "Invalid asset hash" }

            // A second copy under the URL's own file name is made only when that name differs from
            // the target and stays inside the cache folder.
            val originalNameFile = if (
                originalFileName.isNotBlank() &&
                originalFileName != "$hash$ext" &&
                isDirectChild(cacheDir, File(cacheDir, originalFileName))
            ) {
                File(cacheDir, originalFileName)
            } else {
                null
            }

            // If any lookup finds the asset, the call returns cached true and starts no download.
            val existing = getLocalFileUri(hash)

            if (existing.isNotBlank()) {
                val existingFile = try {
                    File(Uri.parse(existing).path ?: "")
                } catch (_: Throwable) {
                    null
                }

                return JSONObject().apply {
                    put("success", true)
                    put("cached", true)
                    put("uri", existing)
                    put("size", existingFile?.length() ?: 0L)
                    put("hash", hash)
                }.toString()
            }

            val storage = ScreenStorage(context)

            // Relative URLs are joined to the stored server override, or to the fixed default when
            // the override is null or blank. Trailing slashes are trimmed so that "base/" plus
            // "media/a.mp4" becomes "base/media/a.mp4".
            val fullUrl = if (
                urlStr.startsWith("http://") ||
                urlStr.startsWith("https://")
            ) {
                urlStr
            } else {
                val baseUrl = (
                    storage.getServerUrlOverride().takeIf { !it.isNullOrBlank() }
                        ?: "http://10.10.11.68:3000"
                    )
                    .trim()
                    .trimEnd('/')

                if (urlStr.startsWith("/")) {
                    "$baseUrl$urlStr"
                } else {
                    "$baseUrl/$urlStr"
                }
            }

            // The method returns pending before the download finishes, and the page learns of
            // completion only through later lookups.
            downloadExecutor.execute {
                try {
                    // putIfAbsent returns null only to the first task for a hash; a later task for
                    // the same hash exits here.
                    if (downloadingHashes.putIfAbsent(hash, true) != null) {
                        return@execute
                    }

                    // The name follows the dl_<millis>_<hash>.tmp pattern, which prune parses to
                    // find the hash.
                    val tempFile = File(
                        cacheDir,
                        "dl_${System.currentTimeMillis()}_${hash}.tmp"
                    )

                    if (!isDirectChild(cacheDir, tempFile)) {
                        return@execute
                    }

                    val connection = URL(fullUrl).openConnection() as HttpURLConnection

                    // Identity encoding asks the server not to compress, so the stored bytes are
                    // the body as served. The timeouts are 30 s to connect and 60 s between reads.
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.connectTimeout = 30_000
                    connection.readTimeout = 60_000

                    connection.connect()

                    val responseCode = connection.responseCode

                    // A non-2xx response ends the task before any temp file is written.
                    if (responseCode !in 200..299) {
                        connection.disconnect()
                        return@execute
                    }

                    // The digest is updated with the same 64 KiB chunks that are written, so it
                    // covers exactly the saved bytes.
                    val digest = MessageDigest.getInstance("SHA-256")

                    connection.inputStream.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            val buffer = ByteArray(64 * 1024)

                            while (true) {
                                val bytesRead = input.read(buffer)

                                if (bytesRead == -1) break

                                digest.update(buffer, 0, bytesRead)
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }

                    connection.disconnect()

                    // Each byte becomes two lowercase hex digits, giving a 64-character SHA-256
                    // string.
                    val actualHash = digest.digest().joinToString("") {
                        "%02x".format(it)
                    }

                    // An older target is deleted first so the rename does not meet an existing
                    // file.
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }

                    val moved = tempFile.renameTo(targetFile)

                    // Copies are made only after a successful, non-empty rename, and each copy
                    // failing is ignored on its own.
                    if (moved && targetFile.exists() && targetFile.length() > 0L) {
                        if (originalNameFile != null) {
                            try {
                                targetFile.copyTo(originalNameFile, overwrite = true)
                            } catch (_: Throwable) {
                            }
                        }

                        // When the computed SHA-256 differs from the caller's hash, the file is
                        // also stored under the computed name, so lookups by content hash find it
                        // too.
                        if (actualHash.isNotBlank() && actualHash != hash) {
                            val actualHashFile = File(cacheDir, "$actualHash$ext")

                            try {
                                targetFile.copyTo(actualHashFile, overwrite = true)
                            } catch (_: Throwable) {
                            }
                        }

                        // This copy in the files directory is one of the first candidates that
                        // getLocalFileUri checks.
                        try {
                            targetFile.copyTo(internalCopy, overwrite = true)
                        } catch (_: Throwable) {
                        }
                    }
                } catch (_: Throwable) {
                } finally {
                    // Clearing the hash in finally lets prune delete leftover temp files after any
                    // outcome.
                    downloadingHashes.remove(hash)
                }
            }

            // The uri here is the URL as passed in, not a local file, since the local file does
            // not exist yet.
            JSONObject().apply {
                put("success", true)
                put("cached", false)
                put("pending", true)
                put("hash", hash)
                put("uri", urlStr)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Download initialization error")
            }.toString()
        }
    }

    /**
     * Canonical paths collapse ".." and symlinks, so "../x.mp4" under the cache folder has the
     * folder's parent as its parent and fails. Errors while resolving count as false.
     */
    private fun isDirectChild(dir: File, file: File): Boolean {
        return try {
            file.canonicalFile.parentFile == dir.canonicalFile
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun prune(activeHashesJson: String): String {
        return try {
            // A malformed array or a non-string element throws and lands in the catch, which
            // returns success false.
            val activeHashes = JSONArray(activeHashesJson).let { array ->
                (0 until array.length()).map { array.getString(it) }.toSet()
            }

            var deleted = 0

            for (dir in getAllCacheDirs()) {
                dir.listFiles()?.forEach { file ->
                    val baseHash = file.name.substringBefore(".")
                    // A temp file stays while its download (dl_<time>_<hash>.tmp) is still running
                    val downloading = file.name.endsWith(".tmp") &&
                        downloadingHashes.containsKey(file.name.removeSuffix(".tmp").substringAfter("_").substringAfter("_"))

                    // With active ["abc"], "abc.mp4" is kept and "old.mp4" is deleted, and
                    // "dl_17_abc.tmp" is deleted unless abc is still downloading. Extra copies
                    // under a URL name or a computed hash are deleted unless that base is active
                    // too.
                    if (
                        (!activeHashes.contains(baseHash) || file.name.endsWith(".tmp")) &&
                        !downloading
                    ) {
                        // Only deletions in the cache folders are counted, not those of the
                        // files-directory copies.
                        if (file.delete()) {
                            deleted += 1
                        }
                        // The copy kept in the files directory goes with it
                        File(context.filesDir, file.name).delete()
                    }
                }
            }

            JSONObject().apply {
                put("success", true)
                put("deleted", deleted)
            }.toString()
        } catch (e: Exception) {
            // org.json drops a key set to null, so "error" is absent when the exception has no
            // message.
            JSONObject().apply {
                put("success", false)
                put("error", e.message)
            }.toString()
        }
    }
}
