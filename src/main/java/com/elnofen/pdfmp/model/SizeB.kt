/*
 * Wraps a byte count as an inline value that can be summed, compared and printed in megabytes.
 */
package com.elnofen.pdfmp.model

@JvmInline
value class SizeB(val bytes: Long): Comparable<SizeB> {

    /**
     * Each integer division truncates, so 1,572,864 bytes shows as "1 MB".
     */
    val stringMB: String get() = "${bytes/1024/1024} MB"

    operator fun plus(other: SizeB): SizeB {
        return SizeB(this.bytes + other.bytes)
    }

    override fun compareTo(other: SizeB): Int = bytes.compareTo(other.bytes)

    companion object {
        val ZERO = SizeB(0)
    }
}
