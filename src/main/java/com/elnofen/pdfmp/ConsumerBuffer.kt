/*
 * Owns a Skia N32 bitmap of the buffer's width and height, allocated when built and released only
 * by free.
 */
package com.elnofen.pdfmp

import com.elnofen.pdfmp.model.BufferInfo
import org.jetbrains.skia.Bitmap

/**
 * The pixel buffer that the renderer fills and the UI reads, sized by [info].
 */
class ConsumerBuffer(val info: BufferInfo) {
    val bitmap = Bitmap().apply { allocN32Pixels(info.width, info.height) }

    fun free() = bitmap.close()
}
