/*
 * Shared entry point that hands the PdfState to the platform's own page-transform modifier.
 */
package com.elnofen.pdfmp.compose.tools

import androidx.compose.ui.Modifier
import com.elnofen.pdfmp.compose.platformModifier.platformPageTransformModifier
import com.elnofen.pdfmp.compose.state.PdfState

fun Modifier.pageTransformModifier(state: PdfState): Modifier = platformPageTransformModifier(state)
