/*
 * Converts a render request to a flat byte array and back through a kotlinx.io Buffer. pack writes
 * the transform list, page spacing, top offset and buffer info in that order, and unpack must read
 * them in exactly the same order.
 */
package com.elnofen.pdfmp.model

import com.elnofen.pdfmp.packList
import com.elnofen.pdfmp.unpackList
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

internal data class RenderRequest(val transforms: List<PageTransform>, val pageSpacing: Int, val topOffset: Int, val bufferInfo: BufferInfo)
{

    fun pack(): ByteArray {
        val buffer = Buffer()
        transforms.packList(buffer, PageTransform::pack)
        buffer.writeInt(pageSpacing)
        buffer.writeInt(topOffset)
        BufferInfo.pack(bufferInfo, buffer)
        // readByteArray drains the whole buffer, so the returned array holds every field written
        // above.
        return buffer.readByteArray()
    }

    companion object {
        fun unpack(data: ByteArray): RenderRequest {
            val buffer = Buffer()
            buffer.write(data)
            val imageTransforms = buffer.unpackList(PageTransform.Companion::unpack)
            val pageSpacing = buffer.readInt()
            val topOffset = buffer.readInt()
            val bufferInfo = BufferInfo.unpack(buffer)
            return RenderRequest(imageTransforms, pageSpacing, topOffset, bufferInfo)
        }
    }
}
