/*
 * Named colors that the player's screens and components draw with, instead of a Material color
 * scheme.
 */
package com.jalderex.player.ui.theme

import androidx.compose.ui.graphics.Color

val PitchBlack = Color(0xFF000000)
val ElectricBlue = Color(0xFF2979FF)
val OnSurface = Color(0xFFECEFF4)
val OnSurfaceVariant = Color(0xFFA3ABB8)
val PrimaryContainer = Color(0xFF1E4FD8)
val SecondaryContainer = Color(0xFF00C2A8)
