package com.elnofen.pdfmp.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elnofen.pdfmp.source.PdfSource

@Composable
fun rememberPdfState(
    pdfSource: PdfSource,
    pageRange: IntRange? = 0..Int.MAX_VALUE,
    pageSpacing: Dp = 0.dp,
): PdfState {
    val scope = rememberCoroutineScope()
    // Spacing is converted to whole pixels at the current density, e.g. 8.dp at density 2 gives
    // 16.
    val pageSpacingPx = with(LocalDensity.current) {
        pageSpacing.toPx().toInt()
    }
    // remember has no keys, so later argument changes keep the first PdfState.
    val state = remember {
        PdfState(
            pdfSource,
            pageRange,
            pageSpacingPx = pageSpacingPx,
            coroutineScope = scope
        )
    }
    state.OpenDisposableDocument()
    return state
}
