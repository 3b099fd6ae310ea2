/*
 * Pixel size of the render buffer, packed as width then height; unpack's arguments evaluate left
 * to right, so they are read back in that order.
 */
package com.elnofen.pdfmp.model

import kotlinx.io.Buffer

/**
 * The pixel size of the buffer that the renderer fills.
 */
data class BufferInfo(val width: Int, val height: Int) {
    companion object {
        fun pack(info: BufferInfo, buffer: Buffer) {
            buffer.writeInt(info.width)
            buffer.writeInt(info.height)
        }

        fun unpack(buffer: Buffer) = BufferInfo(buffer.readInt(), buffer.readInt())
    }
}
