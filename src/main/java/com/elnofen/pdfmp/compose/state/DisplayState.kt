package com.elnofen.pdfmp.compose.state

/**
 * A class representing the display state of a PDF.
 */
sealed class DisplayState {
    /**
     * No PDF has been loaded.
     */
    data object Initializing: DisplayState()


    /**
     * The PDF is ready to be displayed.
     */
    data object Active: DisplayState()

    /**
     * There was an error processing the document or the PDF is broken.
     */
    data class Error(val error: Throwable): DisplayState()
}
