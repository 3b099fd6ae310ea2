/*
 * Length-prefixed list wire form: an Int count, then each item; unpackList reads the count and
 * calls unpack that many times.
 */
package com.elnofen.pdfmp

import kotlinx.io.Buffer

/**
 * Writes the count, then each item with [pack].
 */
internal fun <T> List<T>.packList(buffer: Buffer, pack: (T, Buffer) -> Unit) {
    buffer.writeInt(size)
    forEach { pack(it, buffer) }
}

internal fun <T> Buffer.unpackList(unpack: (Buffer) -> T): List<T> = List(readInt()) { unpack(this) }
