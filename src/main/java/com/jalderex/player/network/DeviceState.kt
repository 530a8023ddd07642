package com.jalderex.player.network

/** Pairing state of the screen, sent with each heartbeat. */
enum class DeviceState {
    UNPAIRED,
    PAIRING,
    PAIRED,
}
