package com.jalderex.player

import android.content.Context
import java.io.File

/** The folders the app keeps downloaded media in: NativeStorageBridge and MediaCache share files/media. */
fun getAllMediaCacheDirs(context: Context): List<File> = listOf(File(context.filesDir, "media"))
