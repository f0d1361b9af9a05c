/*
 * A SeekableBlockDevice over a file such as a disk image, so every job can run without a USB
 * drive. The size is the file's length, or sizeBytes when given, which also sets the file to that
 * length. Reads past the end of the file return fewer bytes.
 */
package io.github.veldevel.core

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

class FileBlockDevice(
    file: File,
    override val blockSize: Int = 512,
    sizeBytes: Long? = null,
    writable: Boolean = true,
) : SeekableBlockDevice, Closeable {
    private val raf = RandomAccessFile(file, if (writable) "rw" else "r")

    init {
        if (sizeBytes != null) raf.setLength(sizeBytes)
    }

    override val sizeBytes: Long get() = raf.length()

    override fun seek(offset: Long) = raf.seek(offset)

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        var done = 0
        while (done < length) {
            val n = raf.read(buffer, offset + done, length - done)
            if (n < 0) break
            done += n
        }
        return done
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) = raf.write(buffer, offset, length)

    override fun flush() = raf.fd.sync()

    override fun close() = raf.close()
}
