/*
 * A block device addressed by byte offset: seek to an offset, then read or write a run of bytes
 * there. Callers keep their offsets and lengths to whole blocks of blockSize bytes.
 */
package io.github.veldevel.core

interface SeekableBlockDevice {
    val sizeBytes: Long
    val blockSize: Int

    fun seek(offset: Long)

    /** Reads up to length bytes into buffer and returns how many were read. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun write(buffer: ByteArray, offset: Int, length: Int)

    fun flush()
}
