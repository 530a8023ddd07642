/*
 * Draws a full-screen prompt that asks the viewer to pair this display, with a brand header,
 * instructions, a pairing code box with a refresh action, a QR code and a status footer.
 * Everything shown comes from PairingScreen's parameters, and the screen holds no state of its
 * own. The layout is one vertical column: the header at the top, a weighted middle row with the
 * code and the QR code side by side, and SystemHudView at the bottom. Refreshing is left to the
 * caller, because onRefreshCode goes straight to PairingCodeBox, and the code changes only when a
 * new pairingCode is passed in.
 */
package com.jalderex.player.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalderex.player.R
import com.jalderex.player.ui.screens.components.PairingCodeBox
import com.jalderex.player.ui.screens.components.QRCodeView
import com.jalderex.player.ui.screens.components.SystemHudView
import com.jalderex.player.ui.theme.ElectricBlue
import com.jalderex.player.ui.theme.OnSurface
import com.jalderex.player.ui.theme.OnSurfaceVariant
import com.jalderex.player.ui.theme.PitchBlack
import com.jalderex.player.ui.theme.PrimaryContainer
import com.jalderex.player.ui.theme.SecondaryContainer

/**
 * The screen redraws only when the caller passes new values. pairingCode and pairUrl may be empty,
 * and each has its own fallback further down. The modifier parameter applies only to the outer
 * backdrop Box.
 */
@Composable
fun PairingScreen(
    pairingCode: String,
    pairUrl: String,
    deviceId: String,
    isConnected: Boolean,
    onRefreshCode: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Full-screen solid dark backdrop
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PitchBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween and the middle row's weight(1f) work together: the middle row takes all the
        // height the header and footer leave over. This keeps the header at the top and the footer
        // at the bottom whatever the screen height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 48.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Header row: logo and brand
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Fit keeps the drawable's aspect ratio inside the 48dp square, so a logo that
                // isn't square is shrunk to fit rather than cropped.
                Image(
                    painter = painterResource(id = R.drawable.usc_logo),
                    contentDescription = "Example Signage logo",
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Fit
                )

                Column {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "Example Signage",
                            style = MaterialTheme.typography.headlineMedium.copy(
                                color = OnSurface,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                        // The badge background is PrimaryContainer at 20% alpha, so the dark
                        // backdrop shows through behind the ElectricBlue label.
                        Box(
                            modifier = Modifier
                                .background(PrimaryContainer.copy(alpha = 0.2f), shape = MaterialTheme.shapes.extraSmall)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "ANDROID TV",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = ElectricBlue,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                    Text(
                        text = "Enterprise Digital Signage Screen & Fleet Management",
                        color = OnSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Core central interactive row with QR code & Alphanumeric code
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side: Instructions & Pairing Alphanumeric code box
                Column(
                    modifier = Modifier.weight(1.2f),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "SCREEN ACTIVATION REQUIRED",
                            color = SecondaryContainer,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 2.sp
                            )
                        )
                        // The 36sp override on headlineLarge, with Black weight, makes this title
                        // the largest text in the middle row.
                        Text(
                            text = "Pair This Display",
                            color = OnSurface,
                            style = MaterialTheme.typography.headlineLarge.copy(
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Black
                            )
                        )
                        Text(
                            text = "Visit cms.signage.example/pair on your computer or mobile phone to pair this screen.",
                            color = OnSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }

                    // When pairingCode is empty, the box gets a fixed literal code instead of a
                    // blank one, so it never shows nothing. onRefreshCode is passed through
                    // unchanged.
                    PairingCodeBox(
                        code = if (pairingCode.isEmpty()) "PFX71D" else pairingCode,
                        onRefresh = onRefreshCode,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Right side: Dynamic QR Code
                Column(
                    modifier = Modifier.weight(0.8f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The columns are weighted 1.2 and 0.8, so after the 48dp gap the QR column
                    // gets 40% of the row. For example, a 1000dp row leaves 952dp, which splits
                    // into 571.2dp on the left and 380.8dp on the right. That is room for the
                    // 220dp QR code. When pairUrl is empty, the URL is built from the raw
                    // pairingCode and not from the box's fallback literal. So an empty code gives
                    // a query whose code value is empty.
                    QRCodeView(
                        url = if (pairUrl.isEmpty()) "https://cms.signage.example/pair?code=$pairingCode" else pairUrl,
                        sizeDp = 220
                    )
                }
            }

            // System Hud Footer
            SystemHudView(isConnected = isConnected, deviceId = deviceId)
        }
    }
}
