/*
 * Encodes url as a QR matrix once per url and turns it into a bitmap with one pixel per module. It
 * then draws the bitmap scaled to sizeDp with no smoothing, so the modules keep hard edges.
 */
package com.jalderex.player.ui.screens.components

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code of url, sizeDp wide, drawn one pixel a module and scaled up without smoothing. */
@Composable
fun QRCodeView(url: String, sizeDp: Int) {
    val bitmap = remember(url) {
        // Asking for a 0 x 0 size makes ZXing return the matrix at its natural size, with a quiet
        // zone two modules wide.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 2))
        // Pixels are row-major: index i maps to x = i % width and y = i / width, so with a width
        // of 29, i = 30 is x 1, y 1.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Image(
        bitmap = bitmap,
        contentDescription = "QR code: $url",
        modifier = Modifier.size(sizeDp.dp),
        filterQuality = FilterQuality.None,
    )
}
