/*
 * Helpers that write strings and little-endian integers into byte arrays, round values up to a
 * multiple, and handle powers of two.
 */
package io.github.veldevel.format

internal fun putAscii(bytes: ByteArray, offset: Int, value: String) {
    value.toByteArray(Charsets.US_ASCII).copyInto(bytes, offset)
}

internal fun putLeShort(bytes: ByteArray, offset: Int, value: Int) {
    bytes[offset] = value.toByte()
    bytes[offset + 1] = (value ushr 8).toByte()
}

/**
 * Only the low 32 bits of the Long are written, so any higher bits are dropped.
 */
internal fun putLeInt(bytes: ByteArray, offset: Int, value: Long) {
    val intValue = value.toInt()
    bytes[offset] = intValue.toByte()
    bytes[offset + 1] = (intValue ushr 8).toByte()
    bytes[offset + 2] = (intValue ushr 16).toByte()
    bytes[offset + 3] = (intValue ushr 24).toByte()
}

internal fun putLeLong(bytes: ByteArray, offset: Int, value: Long) {
    for (index in 0 until 8) {
        bytes[offset + index] = ((value ushr (index * 8)) and 0xFF).toByte()
    }
}

/**
 * For example, value 10 with alignment 4 leaves remainder 2 and gives 12, while value 8 is
 * returned unchanged.
 */
internal fun alignUp(value: Long, alignment: Long): Long {
    val remainder = value % alignment
    return if (remainder == 0L) value else value + (alignment - remainder)
}

internal fun Int.isPowerOfTwo(): Boolean = this > 0 && (this and (this - 1)) == 0

internal fun Int.log2(): Int {
    require(isPowerOfTwo())
    // For a power of two, the count of trailing zero bits is its exponent, so 8 gives 3.
    return Integer.numberOfTrailingZeros(this)
}

/**
 * Returns 1 for zero or negative input, and 5 rounds up to 8.
 */
internal fun Int.nextPowerOfTwo(): Int {
    var x = 1
    while (x < this) x = x shl 1
    return x
}
