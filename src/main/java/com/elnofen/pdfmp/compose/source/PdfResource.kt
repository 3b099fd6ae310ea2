package com.elnofen.pdfmp.compose.source

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.elnofen.pdfmp.source.PdfSource
import kotlinx.io.files.Path

/**
 * Load a PDF from a [ByteArray].
 *
 * @param bytes The data [ByteArray] of the PDF.
 */
@Composable
fun pdfResource(bytes: ByteArray): PdfSource.PdfBytes = PdfSource.PdfBytes(bytes)

/**
 * Load a PDF from a [Path].
 *
 * @param path The [Path] of the PDF.
 */
@Composable
fun pdfResource(path: Path): PdfSource.PdfPath = PdfSource.PdfPath(path)

/**
 * Load an asynchronous PDF representation.
 *
 * @param load The suspend function responsible for retrieving PDF bytes.
 */
@Composable
fun asyncPdfResource(
    load: suspend () -> ByteArray
): State<PdfSource.PdfBytes?> {
    // The value stays null until load returns; load is the key, so a different lambda instance
    // cancels and restarts loading.
    return produceState(initialValue = null, load) {
        value = PdfSource.PdfBytes(load())
    }
}
