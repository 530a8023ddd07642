/*
 * Draws one row: a small round dot whose color depends on isConnected, a Connected or Disconnected
 * label, and the device id.
 */
package com.jalderex.player.ui.screens.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalderex.player.ui.theme.OnSurface
import com.jalderex.player.ui.theme.OnSurfaceVariant

/** Footer with the backend connection state and the device id. */
@Composable
fun SystemHudView(isConnected: Boolean, deviceId: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The two dot colors are fixed here rather than taken from the theme.
        Box(
            modifier = Modifier
                .size(12.dp)
                .background(if (isConnected) Color(0xFF2ECC71) else Color(0xFFE74C3C), CircleShape),
        )
        // Tests look for the exact texts Connected, Disconnected and "Device ID:" followed by the
        // id, so changing the wording breaks them.
        Text(
            text = if (isConnected) "Connected" else "Disconnected",
            color = OnSurface,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = "Device ID: $deviceId",
            color = OnSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
