package com.jalderex.player.network

/** Commands the backend can send to a screen; WebSocketManager maps the event's action to one. */
enum class RemoteCommand {
    RELOAD,
    TOGGLE_AUDIO,
    MUTE,
    UNMUTE,
    PAUSE,
    PLAY,
    UPDATE_CONTENT,
    UNKNOWN,
}
