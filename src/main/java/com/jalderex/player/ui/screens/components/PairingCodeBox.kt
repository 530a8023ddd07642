/*
 * Shows the pairing code on a translucent, bordered panel with a button under it that calls
 * onRefresh; what refreshing does is left to the caller.
 */
package com.jalderex.player.ui.screens.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalderex.player.ui.theme.ElectricBlue
import com.jalderex.player.ui.theme.OnSurface
import com.jalderex.player.ui.theme.PrimaryContainer

/** The pairing code in large letters, with a button that asks the backend for a new one. */
@Composable
fun PairingCodeBox(code: String, onRefresh: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(PrimaryContainer.copy(alpha = 0.15f), MaterialTheme.shapes.medium)
            .border(2.dp, ElectricBlue, MaterialTheme.shapes.medium)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Monospace at 56sp with 8sp letter spacing gives every character of the code the same
        // width.
        Text(
            text = code,
            color = OnSurface,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Black,
            fontSize = 56.sp,
            letterSpacing = 8.sp,
        )
        // onClick is the caller's callback as given; PlayerApp passes viewModel::refreshCode.
        Button(
            onClick = onRefresh,
            colors = ButtonDefaults.buttonColors(containerColor = ElectricBlue, contentColor = OnSurface),
        ) {
            // NativePlayerTest finds this button by this exact label, so renaming it breaks that
            // test.
            Text("Refresh code")
        }
    }
}
