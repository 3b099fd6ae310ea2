/*
 * Compose drawing of one page slice out of a bitmap of the whole page.
 */
package com.elnofen.pdfmp.compose.tools

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.elnofen.pdfmp.model.PageTransform

/**
 * Draws the part of a full page [bitmap] that [transform] shows: the page scaled to the
 * transform's size, moved by the cutoffs and clipped to the slice.
 */
@Composable
fun TransformedBitmapRenderer(bitmap: ImageBitmap, transform: PageTransform, colorFilter: ColorFilter?, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // clipRect without bounds clips to the canvas, hiding the page parts that the offset moves
        // outside it.
        clipRect {
            // Example: leftCutoff 5 and topCutoff 10 put page pixel (5, 10) at the canvas origin;
            // dstSize stretches any bitmap to the scaled size.
            drawImage(
                bitmap,
                dstOffset = IntOffset(-transform.leftCutoff, -transform.topCutoff),
                dstSize = IntSize(transform.scaledWidth, transform.scaledHeight),
                colorFilter = colorFilter,
            )
        }
    }
}
