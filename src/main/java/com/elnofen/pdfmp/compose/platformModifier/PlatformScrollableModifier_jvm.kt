/*
 * Feeds vertical and horizontal scroll gestures into PdfState.onScroll, with each delta placed on
 * its own axis of an Offset.
 */
package com.elnofen.pdfmp.compose.platformModifier

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset

import com.elnofen.pdfmp.compose.state.PdfState

fun Modifier.platformScrollableModifier(state: PdfState): Modifier {
    return composed {
        val verticalScrollState = rememberScrollableState { delta ->
            state.onScroll(Offset(0f, delta))
            // Returning the whole delta reports it as fully consumed, so none is left over for
            // enclosing scrollables.
            delta
        }

        val horizontalScrollState = rememberScrollableState { delta ->
            state.onScroll(Offset(delta, 0f))
            delta
        }

        // Two scrollable modifiers are chained, one per orientation, because each scrollable
        // handles only a single axis.
        this
            .scrollable(verticalScrollState, Orientation.Vertical)
            .scrollable(horizontalScrollState, Orientation.Horizontal)
    }
}
