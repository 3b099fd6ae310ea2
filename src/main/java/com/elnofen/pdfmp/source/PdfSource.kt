/*
 * The viewer's input: the PDF's bytes in memory, or a path to a PDF file.
 */
package com.elnofen.pdfmp.source

import kotlinx.io.files.Path

/**
 * Where the PDF comes from: its bytes or a file path.
 */
sealed class PdfSource {
    class PdfBytes(val bytes: ByteArray) : PdfSource()
    class PdfPath(val path: Path) : PdfSource()
}
