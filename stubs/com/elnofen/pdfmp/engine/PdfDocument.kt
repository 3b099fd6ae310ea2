// Stand-in for the native PDF engine that the library drives, which can't be had here: it hands
// parsing and rasterising on to PDFBox, with only the members that PdfState calls.
package com.elnofen.pdfmp.engine

import com.elnofen.pdfmp.ConsumerBuffer
import com.elnofen.pdfmp.model.RenderRequest
import com.elnofen.pdfmp.model.RenderResponse
import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.io.Buffer
import kotlinx.io.readByteArray
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

class PdfDocument(bytes: ByteArray) : AutoCloseable {
    private val document = Loader.loadPDF(bytes)
    private val renderer = PDFRenderer(document)

    val pageCount: Int get() = document.numberOfPages

    /** The page's width and height in points. */
    fun pageSize(index: Int): Pair<Float, Float> = document.getPage(index).cropBox.let { Pair(it.width, it.height) }

    /**
     * Draws the slices of the packed request into [buffer], one below the other from the request's
     * top offset, and returns the packed response.
     */
    fun render(request: ByteArray, buffer: ConsumerBuffer): ByteArray {
        val req = RenderRequest.unpack(request)
        val image = BufferedImage(req.bufferInfo.width, req.bufferInfo.height, BufferedImage.TYPE_INT_ARGB)
        var y = req.topOffset
        for (t in req.transforms) {
            y += t.topGap
            val (w, h) = t.sliceSize()
            val g = image.createGraphics()
            g.clipRect(0, y, w, h)
            // PDFBox clears the page with the background colour before drawing it.
            g.background = Color.WHITE
            g.translate(-t.leftCutoff, y - t.topCutoff)
            val (pw, ph) = pageSize(t.pageIndex)
            renderer.renderPageToGraphics(t.pageIndex, g, t.scaledWidth / pw, t.scaledHeight / ph)
            g.dispose()
            y += h
        }
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // Little-endian ARGB ints are the bytes B, G, R, A: the N32 order of the buffer.
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asIntBuffer().put(pixels)
        buffer.bitmap.installPixels(bytes.array())
        return Buffer().also { RenderResponse.pack(it, RenderResponse(req.transforms)) }.readByteArray()
    }

    override fun close() = document.close()
}
