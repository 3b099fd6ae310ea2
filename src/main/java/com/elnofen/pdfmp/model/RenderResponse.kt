/*
 * Reads and writes a response's page transforms as a packed list on a buffer the caller supplies,
 * so the list can share one stream with other fields.
 */
package com.elnofen.pdfmp.model

import com.elnofen.pdfmp.packList
import com.elnofen.pdfmp.unpackList
import kotlinx.io.Buffer

/**
 * Contains the transforms for each page.
 */
open class RenderResponse(open val transforms: List<PageTransform>) {

    companion object {
        fun unpack(buffer: Buffer): RenderResponse {
            val transforms = buffer.unpackList(PageTransform.Companion::unpack)
            return RenderResponse(transforms)
        }

        internal fun pack(buffer: Buffer, response: RenderResponse) {
            response.transforms.packList(buffer, PageTransform::pack)
        }
    }
}
