/*
 * Holds one rendered buffer with the transforms asked for and the ones loaded, and gives Compose a
 * view of its bitmap. ComposeBitmap pairs that image with an optional colour filter. The image
 * must not be used once free has closed the buffer.
 */
package com.elnofen.pdfmp.compose

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.elnofen.pdfmp.ConsumerBuffer
import com.elnofen.pdfmp.model.PageTransform

class CurrentImage(
    override val requestedTransforms: List<PageTransform>,
    override val loadedTransforms: List<PageTransform>,
    override val buffer: ConsumerBuffer,
) : ICurrentImage {
    /**
     * Lazy, so the Compose wrapper is made on first use and the same instance is returned
     * afterwards.
     */
    private val bitmap by lazy { ComposeBitmap(buffer.bitmap.asComposeImageBitmap()) }

    /** The image made once from the buffer. */
    fun composeBitmap() = bitmap

    fun free() = buffer.free()

    /** Frees a replaced image a frame later, once composition no longer draws it; at once if cancelled. */
    suspend fun freeAfterFrame() {
        try { withFrameNanos { } } finally { free() }
    }
}

class ComposeBitmap(val imageBitmap: ImageBitmap, val colorFilter: ColorFilter? = null) {
    /** Builds the drawing caches of the bitmap ahead of drawing it. */
    fun touch() = imageBitmap.prepareToDraw()
}
