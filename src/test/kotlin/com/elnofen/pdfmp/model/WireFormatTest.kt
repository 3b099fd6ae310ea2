/*
 * Checks that the wire forms survive a round trip and that slices stack to the right size, using
 * two slices of the same 200 x 300 page.
 */
package com.elnofen.pdfmp.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.io.Buffer
import kotlinx.io.readByteArray

class WireFormatTest {
    private val first = PageTransform(0, 200, 300, 1.5f, 0, 10, 0, 5, 15)
    private val second = PageTransform(1, 200, 300, 1.5f, 8, 0, 250, 5, 15)

    @Test
    fun requestSurvivesPackAndUnpack() {
        val request = RenderRequest(listOf(first, second), 8, 3, BufferInfo(180, 348))
        assertEquals(request, RenderRequest.unpack(request.pack()))
    }

    @Test
    fun responseUnpackLeavesTheBytesAfterItsList() {
        val buffer = Buffer()
        RenderResponse.pack(buffer, RenderResponse(listOf(second)))
        // A trailing Int after the response shows that unpack reads exactly its own bytes and
        // leaves the rest.
        buffer.writeInt(42)
        assertEquals(listOf(second), RenderResponse.unpack(buffer).transforms)
        assertEquals(42, buffer.readInt())
        assertEquals(0, buffer.readByteArray().size)
    }

    @Test
    fun sizeStacksSlicesWithTheirGaps() {
        // Widths of 200 less 5 and 15 give 180; heights of 290, plus gap 8 and 300 less 250, give
        // 348.
        assertEquals(Pair(180, 290 + 8 + 50), listOf(first, second).calculateSize())
        assertEquals(Pair(200, 300), listOf(first.uncut()).calculateSize())
    }
}
