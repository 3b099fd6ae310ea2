/*
 * Declares a buffer together with two page-transform lists, one requested and one loaded.
 */
package com.elnofen.pdfmp.compose

import com.elnofen.pdfmp.ConsumerBuffer
import com.elnofen.pdfmp.model.PageTransform

interface ICurrentImage {
    val requestedTransforms: List<PageTransform>
    val loadedTransforms: List<PageTransform>
    val buffer: ConsumerBuffer
}
