/*
 * Holds a page's index and its width-to-height ratio, used to size it.
 */
package com.elnofen.pdfmp.compose.state

data class PdfPageState(
    val pageIdx: Int,
    val aspectRatio: Float,
)
