/*
 * Describes one page slice and its fixed wire form; calculateSize gives the size of the image that
 * holds the slices stacked below their gaps, as wide as the widest slice, and throws on an empty
 * list.
 */
package com.elnofen.pdfmp.model

import kotlinx.io.Buffer
import kotlinx.io.readFloat
import kotlinx.io.writeFloat

/**
 * The slice of a page drawn at [scale]: the page is [scaledWidth] x [scaledHeight] pixels, less
 * the cutoffs, with [topGap] pixels above the slice.
 */
data class PageTransform(
    val pageIndex: Int,
    val scaledWidth: Int,
    val scaledHeight: Int,
    val scale: Float,
    val topGap: Int,
    val topCutoff: Int,
    val bottomCutoff: Int,
    val leftCutoff: Int,
    val rightCutoff: Int,
) {
    fun uncut() = copy(topCutoff = 0, bottomCutoff = 0, leftCutoff = 0, rightCutoff = 0)

    /**
     * Example: width 200 less cutoffs 5 and 15 gives 180; height 300 less 10 and 0 gives 290.
     */
    fun sliceSize(): Pair<Int, Int> =
        Pair(scaledWidth - leftCutoff - rightCutoff, scaledHeight - topCutoff - bottomCutoff)

    fun pack(buffer: Buffer) {
        // The order is three Ints, a Float, then five Ints (36 bytes); unpack must read the fields
        // in exactly this order.
        listOf(pageIndex, scaledWidth, scaledHeight).forEach(buffer::writeInt)
        buffer.writeFloat(scale)
        listOf(topGap, topCutoff, bottomCutoff, leftCutoff, rightCutoff).forEach(buffer::writeInt)
    }

    companion object {
        fun unpack(buffer: Buffer) = with(buffer) {
            PageTransform(readInt(), readInt(), readInt(), readFloat(), readInt(), readInt(), readInt(), readInt(), readInt())
        }
    }
}

/**
 * The size of the image that holds the slices stacked, each below its top gap.
 */
fun List<PageTransform>.calculateSize(): Pair<Int, Int> =
    Pair(maxOf { it.sliceSize().first }, sumOf { it.topGap + it.sliceSize().second })
