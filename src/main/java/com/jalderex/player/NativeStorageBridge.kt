/*
 * Exposes the app's media cache to JavaScript running in a WebView: looking up local files,
 * writing base64 chunks, reporting size, storing an auth token, downloading assets and pruning
 * unused files. Files live in a "media" folder under filesDir, in the other folders returned by
 * getAllMediaCacheDirs, and as copies directly in filesDir, so most lookups check several places.
 * saveAsset hands downloads to a two-thread pool and records each running hash in
 * downloadingHashes. prune reads that map so it does not delete the temp file of a download that
 * is still running. Most methods catch their own failures and answer with JSON or an empty string
 * instead of throwing across the bridge.
 */
package com.jalderex.player

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.jalderex.player.data.ScreenStorage
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance owns the executor and the in-flight map, so every call made through the same bridge
 * shares them.
 */
class NativeStorageBridge(private val context: Context) {

    /**
     * Two worker threads, so at most two downloads run at once; any further saveAsset tasks wait
     * in the queue.
     */
    private val downloadExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Keys are hashes with a running download, and the value is never read. putIfAbsent in
     * saveAsset adds a key, its finally block removes it, and prune checks it.
     */
    private val downloadingHashes = ConcurrentHashMap<String, Boolean>()

    /**
     * Creates the folder on first use. The result of mkdirs is not checked, so a missing folder
     * surfaces later as a write exception inside the caller's catch.
     */
    private fun getPrimaryCacheDir(): File {
        val dir = File(context.filesDir, "media")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Public but not annotated, so JavaScript cannot call it.
     */
    fun getAllCacheDirs(): List<File> {
        return getAllMediaCacheDirs(context)
    }

    /**
     * Canonical paths resolve ".." and symlinks, so "media/../x" counts as outside. The appended
     * separator stops a sibling such as "media2" matching base "media", and the base itself does
     * not count as inside.
     */
    private fun isInsideDir(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.path
        val targetPath = file.canonicalFile.path
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Returns the file URI of the first non-empty, non-.tmp file that matches, or "" when nothing
     * matches or anything throws. It checks fixed names in filesDir and cacheDir first, then for
     * each cache folder its fixed names, then a full listing of that folder.
     */
    @JavascriptInterface
    fun getLocalFileUri(assetHash: String): String {
        try {
            // Parse hash removing query params or paths
            val cleanUrl = assetHash.substringBefore("?").substringBefore("#")
            val fileName = cleanUrl.substringAfterLast("/")
            val baseHash = fileName.substringBefore(".")

            val candidates = listOf(
                File(context.filesDir, "$baseHash.mp4"),
                File(context.filesDir, "$fileName.mp4"),
                File(context.filesDir, fileName),
                File(context.filesDir, baseHash),
                File(context.cacheDir, "$baseHash.mp4"),
                File(context.cacheDir, fileName)
            )
            for (f in candidates) {
                // A zero-length file is skipped, so a file that was created but not yet written
                // does not count as cached.
                if (f.exists() && f.length() > 0 && !f.name.endsWith(".tmp")) {
                    return Uri.fromFile(f).toString()
                }
            }

            // Scan all active cache dirs
            val dirs = getAllCacheDirs()
            for (dir in dirs) {
                val dirCandidates = listOf(
                    File(dir, "$baseHash.mp4"),
                    File(dir, baseHash),
                    File(dir, fileName),
                    File(dir, "$fileName.mp4")
                )
                for (f in dirCandidates) {
                    if (f.exists() && f.length() > 0 && !f.name.endsWith(".tmp")) {
                        return Uri.fromFile(f).toString()
                    }
                }

                // Scan all files in directory for hash matching
                val files = dir.listFiles() ?: emptyArray()
                // Looser rule: any name whose part before the first dot is baseHash. For a
                // baseHash of at least 8 characters, a name that starts with its first 16
                // characters and a dot also matches, so "0123456789abcdefXYZ" finds
                // "0123456789abcdef.mp4".
                val match = files.find { f ->
                    f.isFile && f.length() > 0 && !f.name.endsWith(".tmp") &&
                           (f.name == "$baseHash.mp4" || f.name == baseHash || f.name.startsWith("$baseHash.") ||
                            f.name == fileName || f.name.substringBefore(".") == baseHash ||
                            (baseHash.length >= 8 && f.name.startsWith("${baseHash.take(16)}.")))
                }
                if (match != null) {
                    return Uri.fromFile(match).toString()
                }
            }
        } catch (t: Throwable) {
            // silent
        }
        // Callers treat a blank result as not found.
        return ""
    }

    /**
     * Decodes one chunk into media/<baseHash>.mp4, starting a new file when append is false. It
     * returns false only when decoding or that first write fails.
     */
    @JavascriptInterface
    fun writeBinaryMediaChunk(assetHash: String, base64Data: String, append: Boolean): Boolean {
        try {
            val cleanUrl = assetHash.substringBefore("?").substringBefore("#")
            val fileName = cleanUrl.substringAfterLast("/")
            val baseHash = fileName.substringBefore(".")
            
            val primaryDir = getPrimaryCacheDir()
            val cacheFile = File(primaryDir, "$baseHash.mp4")
            val filesFile = File(context.filesDir, "$baseHash.mp4")
            
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            FileOutputStream(cacheFile, append).use { it.write(bytes) }
            
            // When appending and a filesDir copy exists, the same bytes go to it so both files
            // grow together. Otherwise the whole media file is copied over it, which covers the
            // first chunk and a missing copy. A failed copy is ignored.
            if (append && filesFile.exists()) {
                FileOutputStream(filesFile, true).use { it.write(bytes) }
                return true
            }
            try {
                cacheFile.copyTo(filesFile, overwrite = true)
            } catch (t: Throwable) {}
            return true
        } catch (e: Exception) {
            Log.e("NativeStorageBridge", "writeBinaryMediaChunk failed for $assetHash", e)
            return false
        }
    }

    /**
     * Adds up the sizes of non-empty, non-.tmp files across all cache folders and reports count,
     * bytes and a readable size as JSON.
     */
    @JavascriptInterface
    fun getStats(): String {
        return try {
            val dirs = getAllCacheDirs()
            val allFiles = dirs.flatMap { it.listFiles()?.toList() ?: emptyList() }
            val validFiles = allFiles.filter { it.isFile && it.length() > 0 && !it.name.endsWith(".tmp") }
            val uniqueFiles = validFiles.distinctBy { it.length() }
            val totalSize = uniqueFiles.sumOf { it.length() }
            // Example: 1,610,612,736 bytes is at least 1 GiB and gives "1.50 GB"; 5,242,880 bytes
            // gives "5.0 MB". String.format uses the default locale, so the decimal mark may be a
            // comma.
            val sizeStr = if (totalSize >= 1024 * 1024 * 1024) {
                String.format("%.2f GB", totalSize / (1024.0 * 1024.0 * 1024.0))
            } else if (totalSize > 0) {
                String.format("%.1f MB", totalSize / (1024.0 * 1024.0))
            } else {
                "0.0 MB"
            }
            JSONObject().apply {
                put("success", true)
                put("itemCount", uniqueFiles.size)
                put("totalBytes", totalSize)
                put("formattedSize", sizeStr)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("itemCount", 0)
                put("totalBytes", 0)
                put("formattedSize", "0.0 MB")
            }.toString()
        }
    }

    /**
     * Builds a new ScreenStorage on each call, so this class holds no token state.
     */
    @JavascriptInterface
    fun saveAuthToken(token: String?) {
        ScreenStorage(context).setAuthToken(token)
    }

    @JavascriptInterface
    fun getAuthToken(): String {
        // A stored null comes back as "" because the bridge returns a plain string.
        return ScreenStorage(context).getAuthToken() ?: ""
    }

    /**
     * Answers {exists, uri, size, hash} or {exists:false}. It tries getLocalFileUri first and
     * falls back to a wider scan.
     */
    @JavascriptInterface
    fun hasAsset(hash: String): String {
        return try {
            val cleanUrl = hash.substringBefore("?").substringBefore("#")
            val fileName = cleanUrl.substringAfterLast("/")
            
            val localUri = getLocalFileUri(hash)
            if (localUri.isNotBlank()) {
                val file = try {
                    File(Uri.parse(localUri).path ?: "")
                } catch (t: Throwable) {
                    null
                }
                JSONObject().apply {
                    put("exists", true)
                    put("uri", localUri)
                    // Size is 0 when the URI path cannot be parsed or the file is gone by now.
                    put("size", file?.takeIf { it.exists() }?.length() ?: 0L)
                    put("hash", hash)
                }.toString()
            } else {
                // Brute force search inside all cache dirs to find any file matching the hash or asset name
                val dirs = getAllCacheDirs()
                val allCachedFiles = dirs.flatMap { it.listFiles()?.toList() ?: emptyList() }
                    .filter { it.isFile && it.length() > 0 && !it.name.endsWith(".tmp") }
                
                // Unlike getLocalFileUri, this also compares against the raw, unstripped hash
                // string and fileName plus ".mp4". The first match in listing order wins.
                val file = allCachedFiles.find { f ->
                    f.name == "$hash.mp4" ||
                    f.name == hash ||
                    f.name.startsWith("$hash.") ||
                    f.name == fileName ||
                    f.name == "$fileName.mp4" ||
                    f.name.substringBefore(".") == fileName.substringBefore(".") ||
                    (fileName.length >= 8 && f.name.startsWith("${fileName.take(16)}.")) ||
                    (hash.length >= 8 && f.name.startsWith("${hash.take(16)}."))
                }
                if (file != null) {
                    JSONObject().apply {
                        put("exists", true)
                        put("uri", file.toURI().toString())
                        put("size", file.length())
                        put("hash", hash)
                    }.toString()
                } else {
                    JSONObject().apply {
                        put("exists", false)
                    }.toString()
                }
            }
        } catch (e: Exception) {
            JSONObject().apply {
                put("exists", false)
            }.toString()
        }
    }

    /**
     * Picks the target name, then returns an existing local copy if there is one. Otherwise it
     * queues a download and answers "pending" at once, without waiting for the download.
     */
    @JavascriptInterface
    fun saveAsset(urlStr: String, hash: String): String {
        return try {
            val cleanUrl = urlStr.substringBefore("?").substringBefore("#")
            val fileName = cleanUrl.substringAfterLast("/")
            // Example: "v/clip.webm?x=1" gives ".webm"; "v/stream" gives ".mp4".
            val extension = if (fileName.contains(".")) {
                "." + fileName.substringAfterLast(".")
            } else {
                ".mp4"
            }
            val primaryDir = getPrimaryCacheDir()
            val targetFile = File(primaryDir, "$hash$extension")
            // The hash becomes part of three file names. A hash like "../x" resolves outside its
            // folder and is rejected; the outer catch turns that into success false with "Invalid
            // asset hash".
            if (!isInsideDir(primaryDir, targetFile) ||
                !isInsideDir(primaryDir, File(primaryDir, "dl_0_$hash.tmp")) ||
                !isInsideDir(context.filesDir, File(context.filesDir, "$hash$extension"))) {
                throw IllegalArgumentException("Invalid asset hash")
            }
            // Adds one more copy named after the URL's own file name, only when that name differs
            // from the hash name and stays inside the media folder.
            val originalNameFile = if (fileName.isNotBlank() && fileName != "$hash$extension" &&
                isInsideDir(primaryDir, File(primaryDir, fileName))) {
                File(primaryDir, fileName)
            } else {
                null
            }
            
            // Reuse a complete (non-empty) local copy if one exists
            val localUri = getLocalFileUri(hash)
            // The lookup uses the hash, not the URL, so a file stored only under its original name
            // is found only if that name shares the hash prefix.
            if (localUri.isNotBlank()) {
                val file = try {
                    File(Uri.parse(localUri).path ?: "")
                } catch (t: Throwable) {
                    null
                }
                return JSONObject().apply {
                    put("success", true)
                    put("cached", true)
                    put("uri", localUri)
                    put("size", file?.length() ?: 0L)
                    put("hash", hash)
                }.toString()
            }

            // Download asset directly in background thread pool
            val prefs = ScreenStorage(context)
            val defaultUrl = "https://cms.player.example"
            // A non-blank server override from ScreenStorage wins. Trailing slashes are trimmed so
            // that joining with a path gives a single "/".
            val masterServerUrl = prefs.getServerUrlOverride()?.takeIf { it.isNotBlank() }
                ?: defaultUrl
            val masterUrl = (if (masterServerUrl.isBlank()) "http://10.10.11.68:3000" else masterServerUrl).trim().trimEnd('/')
            val cleanUrlStr = urlStr.trim()

            val fullUrl = when {
                cleanUrlStr.startsWith("http://127.0.0.1") ||
                cleanUrlStr.startsWith("http://localhost") ||
                cleanUrlStr.startsWith("https://localhost") -> {
                    cleanUrlStr.replace(Regex("^https?://(127\\.0\\.0\\.1|localhost)(:\\d+)?"), masterUrl)
                }
                cleanUrlStr.startsWith("http://") || cleanUrlStr.startsWith("https://") -> {
                    cleanUrlStr
                }
                cleanUrlStr.startsWith("/") -> "$masterUrl$cleanUrlStr"
                else -> "$masterUrl/$cleanUrlStr"
            }

            downloadExecutor.execute {
                // Skip if a download for this hash is already running; its marker must stay in place
                if (downloadingHashes.putIfAbsent(hash, true) != null) return@execute
                try {
                    // The timestamp gives each attempt its own temp name. prune gets the hash back
                    // from the text after the second underscore.
                    val tmpFile = File(primaryDir, "dl_${System.currentTimeMillis()}_$hash.tmp")
                    val url = URL(fullUrl)
                    val conn = url.openConnection() as HttpURLConnection
                    conn.instanceFollowRedirects = true
                    // Asks for an uncompressed body, so the bytes written and hashed are the raw
                    // file.
                    conn.setRequestProperty("Accept-Encoding", "identity")
                    conn.connectTimeout = 30000
                    conn.readTimeout = 60000
                    conn.connect()

                    // Any other status is only logged, and no target file is written.
                    if (conn.responseCode in 200..299) {
                        val md = MessageDigest.getInstance("SHA-256")
                        conn.inputStream.use { input ->
                            FileOutputStream(tmpFile).use { output ->
                                val buffer = ByteArray(65536)
                                var bytes = input.read(buffer)
                                while (bytes >= 0) {
                                    md.update(buffer, 0, bytes)
                                    output.write(buffer, 0, bytes)
                                    bytes = input.read(buffer)
                                }
                            }
                        }
                        // Lowercase hex, 64 characters.
                        val calculatedHash = md.digest().joinToString("") { "%02x".format(it) }

                        // Save as the primary hash name
                        if (targetFile.exists()) targetFile.delete()
                        // If the rename fails, the temp file stays in place; prune deletes it once
                        // no download for that hash is running.
                        if (tmpFile.renameTo(targetFile) && targetFile.exists() && targetFile.length() > 0) {
                            // Copy to files directory
                            val filesFile = File(context.filesDir, "$hash$extension")
                            // An existing filesDir copy is kept as it is, not refreshed.
                            if (!filesFile.exists()) {
                                try { targetFile.copyTo(filesFile, overwrite = true) } catch (t: Throwable) {}
                            }
                            // Copy to a file named after the calculated SHA-256 hash
                            if (calculatedHash.isNotBlank() && calculatedHash != hash) {
                                try {
                                    val calcFile = File(primaryDir, "$calculatedHash$extension")
                                    if (!calcFile.exists()) {
                                        targetFile.copyTo(calcFile, overwrite = true)
                                    }
                                } catch (t: Throwable) {}
                            }
                            // Copy to a file named after original asset file name
                            if (originalNameFile != null && !originalNameFile.exists()) {
                                try { targetFile.copyTo(originalNameFile, overwrite = true) } catch (t: Throwable) {}
                            }
                            Log.i("NativeStorageBridge", "Successfully cached $hash (${targetFile.length()} bytes)")
                        }
                    } else {
                        Log.w("NativeStorageBridge", "Download HTTP ${conn.responseCode} for $fullUrl")
                    }
                    conn.disconnect()
                } catch (t: Throwable) {
                    Log.e("NativeStorageBridge", "Download failed for $urlStr", t)
                } finally {
                    // Runs after success, HTTP errors and exceptions, so a later saveAsset for the
                    // same hash can download again.
                    downloadingHashes.remove(hash)
                }
            }

            // Also returned when another download for this hash is running and the queued task
            // will skip. "uri" is the caller's URL, because no local file exists yet.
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
     * Deletes every file in the cache folders whose name before the first dot is not in the JSON
     * array. It also deletes any .tmp file whose download is not running, and returns how many
     * files it deleted.
     */
    @JavascriptInterface
    fun prune(activeHashesJson: String): String {
        return try {
            val jsonArray = JSONArray(activeHashesJson)
            val validHashes = mutableSetOf<String>()
            for (i in 0 until jsonArray.length()) {
                validHashes.add(jsonArray.getString(i))
            }
            var deletedCount = 0
            val dirs = getAllCacheDirs()
            for (dir in dirs) {
                val files = dir.listFiles() ?: emptyArray()
                for (f in files) {
                    // Example: with "abc" in the array, "abc.mp4" and "abc.webm" are both kept.
                    val prefix = f.name.substringBefore(".")
                    // A temp file stays while its download (dl_<time>_<hash>.tmp) is still running
                    val downloading = f.name.endsWith(".tmp") &&
                        downloadingHashes.containsKey(f.name.removeSuffix(".tmp").substringAfter("_").substringAfter("_"))
                    // A .tmp file is removed even when its hash is active, unless it is still
                    // downloading. "dl_5_abc.tmp" yields "abc" for that check.
                    if ((!validHashes.contains(prefix) || f.name.endsWith(".tmp")) && !downloading) {
                        // Only successful deletes are counted. The filesDir copy is deleted
                        // whether or not this delete worked, and it is not counted.
                        if (f.delete()) deletedCount++
                        // The copy kept in the files directory goes with it
                        File(context.filesDir, f.name).delete()
                    }
                }
            }
            JSONObject().apply {
                put("success", true)
                put("deleted", deletedCount)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                // With org.json, putting a null message removes the key, so "error" may be absent.
                put("error", e.message)
            }.toString()
        }
    }
}
