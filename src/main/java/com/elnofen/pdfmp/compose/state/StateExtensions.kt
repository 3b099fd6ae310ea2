/*
 * Reports the current zoom as a whole percentage, falling back to 100 until a layout exists.
 */
package com.elnofen.pdfmp.compose.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import kotlin.math.roundToInt

@Composable
fun PdfState.zoomPercents(): State<Int> {
    val stateDelegate = layoutInfo()
    return derivedStateOf {
        // For example, a zoom of 1.256 reads as 126.
        stateDelegate.value?.zoom?.let {
            (it.value * 100).roundToInt()
        } ?: 100
    }
}
