/*
 * The native player's screen states; PlayerApp shows one screen for each subclass, and its when
 * must cover them all.
 */
package com.jalderex.player.viewmodel

/** What the native player shows. */
sealed class PlayerUiState {
    data object Initializing : PlayerUiState()

    data class Pairing(val pairingCode: String, val pairUrl: String, val expiresAt: Long) : PlayerUiState()

    data class ActivePlayback(val screenName: String, val playlistJson: String?) : PlayerUiState()

    data class Error(val message: String) : PlayerUiState()
}
