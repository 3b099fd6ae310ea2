/*
 * Describes one page's slice on screen: its full scaled size, the pixels cut from each edge and
 * the gap above it.
 */
package com.elnofen.pdfmp.compose.state

data class VisiblePageInfo(
    val pageIdx: Int,
    val topCutoff: Float,
    val bottomCutoff: Float,
    val leftCutoff: Int,
    val rightCutoff: Int,
    val scaledWidth: Float,
    val scaledHeight: Float,
    val topGap: Int = 0
) {
    init {
        // The top and bottom cutoffs together may not exceed the height.
        check(scaledHeight.toInt() - topCutoff.toInt() - bottomCutoff.toInt() >= 0) {
            "Invalid parameters $this"
        }
    }
    /**
     * For example, a height of 1000 with 200 cut from the top and 300 from the bottom gives 0.5.
     */
    val visibilityPercentageH: Float = ((scaledHeight - topCutoff - bottomCutoff) / scaledHeight)
    val visibilityPercentageW: Float = ((scaledWidth - leftCutoff - rightCutoff) / scaledWidth)

}
