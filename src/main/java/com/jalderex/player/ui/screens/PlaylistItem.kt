package com.jalderex.player.ui.screens

/** One entry of a playlist: an image, a video or a YouTube link shown for durationSeconds. */
data class PlaylistItem(
    val id: String,
    val type: String,
    val url: String,
    val durationSeconds: Int,
    val title: String,
)
