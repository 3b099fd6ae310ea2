/*
 * Adds desktop zoom to a PDF view by turning Ctrl-held scroll events into PdfState.zoomBy calls,
 * with a fixed step and the pointer position as the anchor.
 */
package com.elnofen.pdfmp.compose.platformModifier

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent

import com.elnofen.pdfmp.compose.state.PdfState

fun Modifier.platformPageTransformModifier(state: PdfState): Modifier {
    return composed {
        desktopZoom(state)
    }
}

// Ctrl + mouse wheel zooms around the pointer position.
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.desktopZoom(state: PdfState): Modifier {
    return composed {
        // The Initial pass sees the scroll before later passes, so consuming it here marks it as
        // used for handlers that check consumption.
        onPointerEvent(PointerEventType.Scroll, pass = PointerEventPass.Initial) {
            // Only the first pointer change is read.
            val change = it.changes.first()
            if (it.keyboardModifiers.isCtrlPressed) {
                change.consume()
                val delta = change.scrollDelta
                // A negative y delta (wheel up) zooms in by 1.1, and anything else, including
                // zero, zooms out by 0.9.
                val direction = if (delta.y < 0f) 1.1f else 0.9f
                state.zoomBy(direction, change.position)
            }
        }
    }
}
